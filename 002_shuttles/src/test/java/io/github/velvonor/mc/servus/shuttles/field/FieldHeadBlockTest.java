package io.github.velvonor.mc.servus.shuttles.field;

import io.github.velvonor.mc.servus.shuttles.gametest.FieldGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.FieldLookGameTests;
import io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun;
import io.github.velvonor.mc.servus.shuttles.gametest.RailCorrosionGameTests;

import org.junit.jupiter.api.Test;

class FieldHeadBlockTest {
    /** V10: a water bucket used on the head pours into its tank. */
    @Test
    void headTakesAWaterBucket() {
        GameTestRun.passes(FieldGameTests.class, "fieldHeadTakesWaterBucket");
    }

    /** V10: a watered head hydrates the farmland up to four blocks from its rails. */
    @Test
    void wateredHeadHydratesTheField() {
        GameTestRun.passes(FieldGameTests.class, "hydrationReachesFourBlocks");
    }

    /** The head counts a crop ripened by bone meal. */
    @Test
    void headCountsACropRipenedByBoneMeal() {
        GameTestRun.passes(FieldGameTests.class, "ripeAfterBonemeal");
    }

    /** The head forgets a ripe crop a player breaks. */
    @Test
    void headForgetsACropAPlayerBreaks() {
        GameTestRun.passes(FieldGameTests.class, "breakForgetsRipe");
    }

    /** The placed head turns its front toward the player. */
    @Test
    void placedHeadFacesThePlayer() {
        GameTestRun.passes(FieldLookGameTests.class, "placementFacesPlayer");
    }

    /** V6: scraping a farm rail with an axe rejuvenates the whole field by one stage. */
    @Test
    void axeScrapesTheCorrodedField() {
        GameTestRun.passes(RailCorrosionGameTests.class, "axeScrapesField");
    }
}
