/*
 * Tests what the plugin does at start: writing a default config.json, rewriting an older camelCase
 * layout, and keeping defaults when the config is invalid. It also tests generating the item and
 * root interaction asset files and loading them. The rest covers the rules of validateConfig,
 * applyConfigToItemJson, formatCastTime, withPrefix and normalizeItemId. The config helper decodes
 * configs through EscapeRopeConfig.CODEC, and written files are read back as JSON through
 * TestServer.
 */
package com.sylavio.escaperope;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    /**
     * Both paths lie under the plugin's data folder, where the generated asset overrides are
     * written.
     */
    private static final String ITEM = "asset-overrides/Server/Item/Items/EscapeRope.json";
    private static final String ROOT = "asset-overrides/Server/Item/RootInteractions/Root_Secondary_EscapeRope.json";

    @TempDir
    Path server;

    @Test
    void firstStartWritesEveryDefault() throws Exception {
        TestServer.start(server, null);

        // Comparing with the codec's encoding of a fresh config means the written file must hold
        // each default field and nothing else.
        JsonObject defaults = EscapeRopePlugin.EscapeRopeConfig.CODEC.encode(new EscapeRopePlugin.EscapeRopeConfig()).getAsJsonObject();
        assertEquals(defaults, TestServer.readJson(server, "config.json"));
    }

    @Test
    void camelCaseOldLayoutIsRewrittenAndLoaded() throws Exception {
        // These are old camelCase keys. timeSeconds and the bench fields must be moved into the
        // RecipeOverride layout, while reloadName and order are dropped.
        TestServer.start(server, """
                {"castTimeSeconds": 2.5, "commands": {"reloadName": "reload"}, "item": {"maxStack": 3, "order": 5},
                 "overrideRecipe": {"enabled": true, "timeSeconds": 4, "benchId": "Workbench", "benchType": "Crafting",
                                    "benchCategories": ["Workbench_Tools"], "benchRequiredTierLevel": 2}}""");

        JsonObject config = TestServer.readJson(server, "config.json");
        JsonObject recipe = config.getAsJsonObject("RecipeOverride");
        assertFalse(config.has("OverrideRecipe"));
        assertFalse(config.getAsJsonObject("Commands").has("ReloadName"));
        assertFalse(config.getAsJsonObject("Item").has("Order"));
        assertEquals(4.0F, recipe.get("TimeToCraftInSeconds").getAsFloat());
        // The flat bench fields become one BenchRequirement entry with Id, Type, Categories and
        // RequiredTierLevel.
        assertEquals(JsonParser.parseString("[{\"Id\":\"Workbench\",\"Type\":\"Crafting\",\"Categories\":[\"Workbench_Tools\"],\"RequiredTierLevel\":2}]"),
                recipe.get("BenchRequirement"));
        EscapeRopePlugin.EscapeRopeConfig loaded = EscapeRopePlugin.get().getConfigData();
        assertEquals(2.5F, loaded.getCastTimeSeconds());
        assertEquals(3, loaded.getItem().getMaxStack());
        assertEquals(2, loaded.getRecipeOverride().getBenchRequirement()[0].getRequiredTierLevel());
    }

    @Test
    void invalidConfigWarnsKeepsDefaultsAndIsNotOverwritten() throws Exception {
        // Each config is invalid for one reason: a version the plugin does not take, an alias
        // equal to the command name apart from case, or a zero quantity.
        for (String invalid : List.of("{\"ConfigVersion\": 2}",
                "{\"Commands\": {\"Enabled\": true, \"SelfCommandName\": \"es\", \"Aliases\": [\"ES\"]}}",
                "{\"RecipeOverride\": {\"Enabled\": true, \"Input\": [{\"ItemId\": \"Ingredient_Fibre\", \"Quantity\": 0}]}}")) {
            String log = TestServer.logOf(() -> TestServer.start(server, invalid));

            assertTrue(log.contains("WARNING") && log.contains("using fallback config"), log);
            // The invalid file must stay exactly as written, while the defaults (version 1,
            // override off) are used.
            assertEquals(invalid, Files.readString(TestServer.dataFolder(server).resolve("config.json")));
            assertEquals(1, EscapeRopePlugin.get().getConfigData().getConfigVersion());
            assertFalse(EscapeRopePlugin.get().getConfigData().getRecipeOverride().isEnabled());
        }
    }

    @Test
    void itemAssetIsMadeFromTheConfigAndLoaded() throws Exception {
        TestServer.start(server, """
                {"Item": {"MaxStack": 4}, "RecipeOverride": {"Enabled": true, "TimeToCraftInSeconds": 3,
                 "Input": [{"ItemId": "Ingredient_Fibre", "Quantity": 7}],
                 "BenchRequirement": [{"Id": "Anvil", "Type": "Crafting", "RequiredTierLevel": 1}]}}""");

        JsonObject item = TestServer.readJson(server, ITEM);
        // The file on disk and the asset loaded into the item map must hold the same JSON.
        assertEquals(item, Item.getAssetMap().getAsset("EscapeRope").getData());
        assertEquals(4, item.get("MaxStack").getAsInt());
        assertEquals("Root_Secondary_EscapeRope", item.getAsJsonObject("Interactions").get("Secondary").getAsString());
        // TimeToCraftInSeconds 3 is written as the recipe's TimeSeconds 3.0, and OutputQuantity 1
        // is added.
        assertEquals(JsonParser.parseString("""
                {"Input": [{"ItemId": "Ingredient_Fibre", "Quantity": 7}],
                 "BenchRequirement": [{"Id": "Anvil", "Type": "Crafting", "RequiredTierLevel": 1}],
                 "TimeSeconds": 3.0, "OutputQuantity": 1}"""), item.get("Recipe"));

        // With CraftEnabled off, the item file has no Recipe at all.
        TestServer.start(server, "{\"CraftEnabled\": false}");
        assertFalse(TestServer.readJson(server, ITEM).has("Recipe"));

        // A recipe naming an unknown item makes the whole default item be used, so this config's
        // MaxStack of 4 is lost as well.
        String log = TestServer.logOf(() -> TestServer.start(server, """
                {"Item": {"MaxStack": 4}, "RecipeOverride": {"Enabled": true, "Input": [{"ItemId": "Nope", "Quantity": 1}]}}"""));
        assertTrue(log.contains("unknown item") && log.contains("Using the default EscapeRope item"), log);
        JsonObject fallback = Item.getAssetMap().getAsset("EscapeRope").getData();
        assertEquals(1, fallback.get("MaxStack").getAsInt());
        assertEquals("Ingredient_Life_Essence", fallback.getAsJsonObject("Recipe").getAsJsonArray("Input").get(2)
                .getAsJsonObject().get("ItemId").getAsString());
    }

    @Test
    void rootInteractionAssetIsMadeFromTheConfigAndLoaded() throws Exception {
        String log = TestServer.logOf(() -> TestServer.start(server,
                "{\"CastTimeSeconds\": 2.5, \"CancelOnDamage\": false, \"ConsumeOnUse\": false}"));

        // A valid config produces no log output at all.
        assertEquals("", log);
        // The charging step sits second in the first entry's Interactions. Its FailOnDamage
        // follows CancelOnDamage, and its Next is keyed by the formatted cast time and carries
        // ConsumeOnUse as ConsumeItem.
        JsonObject charging = TestServer.readJson(server, ROOT).getAsJsonArray("Interactions").get(0).getAsJsonObject()
                .getAsJsonArray("Interactions").get(1).getAsJsonObject();
        assertFalse(charging.get("FailOnDamage").getAsBoolean());
        assertEquals(JsonParser.parseString("{\"2.5\": {\"Type\": \"EscapeRopeTeleport\", \"ConsumeItem\": false}}"), charging.get("Next"));
        assertTrue(RootInteraction.getAssetStore().getAssetMap().getAsset("Root_Secondary_EscapeRope") != null);
    }

    @Test
    void validateConfigChecksOnlyWhatIsEnabled() {
        // Disabled sections are not checked: a bad command name passes with commands off, and an
        // empty recipe input passes when crafting or the override is off.
        assertDoesNotThrow(() -> EscapeRopePlugin.validateConfig(config("{\"Commands\": {\"Enabled\": false, \"SelfCommandName\": \"/bad name\"}}")));
        assertDoesNotThrow(() -> EscapeRopePlugin.validateConfig(config("{\"CraftEnabled\": false, \"RecipeOverride\": {\"Enabled\": true, \"Input\": []}}")));
        assertDoesNotThrow(() -> EscapeRopePlugin.validateConfig(config("{\"RecipeOverride\": {\"Enabled\": false, \"Input\": []}}")));
        // Each entry breaks one rule: a leading slash or a space in the name, an empty alias, two
        // aliases equal apart from case, a blank permission node, or an empty, blank-id or null
        // recipe input.
        for (String invalid : List.of(
                "{\"Commands\": {\"Enabled\": true, \"SelfCommandName\": \"/es\"}}",
                "{\"Commands\": {\"Enabled\": true, \"SelfCommandName\": \"escape rope\"}}",
                "{\"Commands\": {\"Enabled\": true, \"Aliases\": [\"\"]}}",
                "{\"Commands\": {\"Enabled\": true, \"Aliases\": [\"rope\", \"Rope\"]}}",
                "{\"Permissions\": {\"EscapeOther\": \"  \"}}",
                "{\"RecipeOverride\": {\"Enabled\": true, \"Input\": []}}",
                "{\"RecipeOverride\": {\"Enabled\": true, \"Input\": [{\"ItemId\": \" \"}]}}",
                "{\"RecipeOverride\": {\"Enabled\": true, \"Input\": [null]}}")) {
            assertThrows(IllegalArgumentException.class, () -> EscapeRopePlugin.validateConfig(config(invalid)), invalid);
        }
    }

    @Test
    void applyConfigToItemJsonBranches() {
        JsonObject item = JsonParser.parseString("{\"Order\": 3, \"Recipe\": {\"Input\": [], \"BenchRequirement\": [{\"Id\": \"Old\"}]}}").getAsJsonObject();
        // With the override off, MaxStack is set and Order removed, while the old Recipe stays as
        // it was.
        EscapeRopePlugin.applyConfigToItemJson(config("{\"Item\": {\"MaxStack\": 2}}"), item);
        assertEquals(JsonParser.parseString("{\"MaxStack\": 2, \"Recipe\": {\"Input\": [], \"BenchRequirement\": [{\"Id\": \"Old\"}]}}"), item);

        EscapeRopePlugin.applyConfigToItemJson(config("{\"CraftEnabled\": false}"), item);
        assertFalse(item.has("Recipe"));

        // The override rewrites the Recipe. The life essence id is case-corrected, a blank
        // category becomes Workbench_Tools, and the bench entry with an empty Id and blank Type is
        // dropped. One output and 1.0 seconds are filled in.
        EscapeRopePlugin.applyConfigToItemJson(config("""
                {"RecipeOverride": {"Enabled": true, "Input": [{"ItemId": "ingredient_LIFE_essence", "Quantity": 2}],
                 "BenchRequirement": [{"Id": "workbench", "Type": "CRAFTING", "Categories": [" "]}, {"Id": "", "Type": " "}]}}"""), item);
        assertEquals(JsonParser.parseString("""
                {"Input": [{"ItemId": "Ingredient_Life_Essence", "Quantity": 2}],
                 "BenchRequirement": [{"Id": "workbench", "Type": "CRAFTING", "Categories": ["Workbench_Tools"]}],
                 "OutputQuantity": 1, "TimeSeconds": 1.0}"""), item.get("Recipe"));

        // When every bench entry is blank, the BenchRequirement key is left out entirely.
        EscapeRopePlugin.applyConfigToItemJson(config("{\"RecipeOverride\": {\"Enabled\": true, \"BenchRequirement\": [{\"Id\": \"\", \"Type\": \"\"}]}}"), item);
        assertFalse(item.getAsJsonObject("Recipe").has("BenchRequirement"));
    }

    @Test
    void formatCastTimeGivesStableKeys() {
        // Keys must not drift with float printing: 5 loses its .0, 0.1 stays short, 1e10 is
        // written out in full and a negative time becomes 0.
        assertEquals("5", EscapeRopePlugin.formatCastTime(5.0F));
        assertEquals("0.1", EscapeRopePlugin.formatCastTime(0.1F));
        assertEquals("10000000000", EscapeRopePlugin.formatCastTime(1.0E10F));
        assertEquals("0", EscapeRopePlugin.formatCastTime(-1.0F));
    }

    @Test
    void withPrefixAddsOneSpaceOrNothing() {
        // The default prefix gives "[Escape Rope] hi", and "> " keeps its single space rather than
        // gaining another. A blank prefix or a null config leaves the text bare.
        assertEquals("[Escape Rope] hi", text(EscapeRopePlugin.withPrefix(new EscapeRopePlugin.EscapeRopeConfig(), Message.raw("hi"))));
        assertEquals("> hi", text(EscapeRopePlugin.withPrefix(config("{\"MessagePrefix\": \"> \"}"), Message.raw("hi"))));
        assertEquals("hi", text(EscapeRopePlugin.withPrefix(config("{\"MessagePrefix\": \" \"}"), Message.raw("hi"))));
        assertEquals("hi", text(EscapeRopePlugin.withPrefix(null, Message.raw("hi"))));
    }

    @Test
    void normalizeItemIdFixesOnlyLifeEssence() {
        // Only the life essence id is corrected for case; other ids keep theirs, and null passes
        // through.
        assertEquals("Ingredient_Life_Essence", EscapeRopePlugin.normalizeItemId("INGREDIENT_LIFE_ESSENCE"));
        assertEquals("ingredient_fibre", EscapeRopePlugin.normalizeItemId("ingredient_fibre"));
        assertNull(EscapeRopePlugin.normalizeItemId(null));
    }

    /**
     * Builds a config from JSON through the plugin's own codec.
     */
    private static EscapeRopePlugin.EscapeRopeConfig config(String json) {
        return EscapeRopePlugin.EscapeRopeConfig.CODEC.decode(JsonParser.parseString(json));
    }

    /**
     * Formats with a lookup that finds no key, so only the raw text is compared.
     */
    private static String text(Message message) {
        return message.format(key -> null);
    }
}
