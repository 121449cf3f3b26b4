// Stand-in for Minecraft's RandomSource: only what Servus calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Seeds from System.nanoTime; vanilla draws a unique seed from its own generator.
     */
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt(int bound);

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();
}
