package io.github.velvonor.mc.servus.shuttles.field;

/**
 * How many seeds the cargo still needs from the buffer. Pure: the job counts, this only answers.
 */
public final class SeedPlan {

    private SeedPlan() {
    }

    /**
     * Nothing while anything is ripe. Otherwise what is still missing in the cargo, capped by the stack size, what is available and
     * the cargo's free room.
     */
    public static int toFetch(int ripe, int toPlant, int carried, long available, int room, int stackSize) {
        // Ripe crops come first, so no seeds are fetched until they are harvested.
        if (ripe > 0) {
            return 0;
        }
        // Example: toPlant 10, carried 4, stack 64, available 100, room 3 gives 3. With carried
        // above toPlant the negative result clamps to 0.
        long wanted = Math.min(Math.min(toPlant - carried, stackSize), Math.min(available, room));
        return (int) Math.max(0L, wanted);
    }
}
