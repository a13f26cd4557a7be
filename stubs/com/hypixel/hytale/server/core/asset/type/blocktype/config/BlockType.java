// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;

/** The block types by id: 0 empty, 1 rock (solid, opaque), 2 glass (solid, transparent). */
public final class BlockType {
    public static final BlockType EMPTY = new BlockType(BlockMaterial.Empty, Opacity.Transparent);
    public static final int ROCK_ID = 1;
    public static final int GLASS_ID = 2;
    private static final AssetMap<Integer, BlockType> ASSET_MAP = new AssetMap<>();

    static {
        // Only these three block types exist in this stub. The real game defines many more block
        // types and loads them as assets.
        ASSET_MAP.put(0, EMPTY);
        ASSET_MAP.put(ROCK_ID, new BlockType(BlockMaterial.Solid, Opacity.Opaque));
        ASSET_MAP.put(GLASS_ID, new BlockType(BlockMaterial.Solid, Opacity.Transparent));
    }

    private final BlockMaterial material;
    private final Opacity opacity;

    private BlockType(BlockMaterial material, Opacity opacity) {
        this.material = material;
        this.opacity = opacity;
    }

    public static AssetMap<Integer, BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public BlockMaterial getMaterial() {
        return material;
    }

    public Opacity getOpacity() {
        return opacity;
    }
}
