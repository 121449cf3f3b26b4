// Stand-in for Minecraft's DataSlot: only what Servus calls.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prevValue;

    public abstract int get();

    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }

    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data.get(index);
            }

            @Override
            public void set(int value) {
                data.set(index, value);
            }
        };
    }

    // True when the value moved since the last check.
    public boolean checkAndClearUpdateFlag() {
        int now = get();
        boolean changed = now != prevValue;
        prevValue = now;
        return changed;
    }
}
