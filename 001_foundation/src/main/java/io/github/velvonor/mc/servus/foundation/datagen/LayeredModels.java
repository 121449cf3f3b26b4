package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Shared construction for models built from two texture layers: the
 * material board plus a face texture.
 */
public final class LayeredModels {

        private LayeredModels() {
        }

        /**
         * Builds an orientable cube model: the front texture on the north face,
         * the side texture on the other horizontal faces and the top texture on
         * the top and bottom.
         */
        public static ModelFile orientable(BlockStateProvider provider, String name,
                        Identifier side, Identifier front, Identifier top) {
                // All six directions must be present, because cube reads a texture for each one.
                Map<Direction, Identifier> faces = new EnumMap<>(Direction.class);
                faces.put(Direction.NORTH, front);
                faces.put(Direction.SOUTH, side);
                faces.put(Direction.EAST, side);
                faces.put(Direction.WEST, side);
                faces.put(Direction.UP, top);
                faces.put(Direction.DOWN, top);
                return cube(provider, name, faces);
        }

        /**
         * Builds a cube model whose every face uses its own texture: the
         * material board plus a texture drawn above it on each individual side.
         */
        public static ModelFile cube(BlockStateProvider provider, String name,
                        Map<Direction, Identifier> faces) {
                BlockModelBuilder builder = provider.models().getBuilder(name)
                                .parent(new ModelFile.UncheckedModelFile("minecraft:block/block"))
                                .texture("particle", faces.get(Direction.NORTH))
                                .texture("board", MaterialKind.WOOD.placeholder());

                // Texture keys are the direction names ("north", "up" …), which the second element
                // refers to as "#north" etc. A direction missing from faces is read as null.
                for (Direction direction : Direction.values()) {
                        builder.texture(direction.getSerializedName(), faces.get(direction));
                }

                builder.element()
                                .from(0, 0, 0).to(16, 16, 16)
                                .allFaces((direction, face) -> face.texture("#board").cullface(direction))
                                .end();

                // This element has the same bounds as the board element and is listed after it, so
                // it draws on top of the board. The board shows only where a face texture is
                // transparent.
                builder.element()
                                .from(0, 0, 0).to(16, 16, 16)
                                .allFaces((direction, face) -> face
                                                .texture("#" + direction.getSerializedName())
                                                .cullface(direction))
                                .end();

                return builder;
        }
}
