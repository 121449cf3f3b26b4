/*
 * Generates the electric pump's block state, its part models and its item model. The lower and
 * upper static parts are picked in a multipart block state by block half and horizontal facing.
 * The beam, rods, wheel, spokes, fan, rim, axle, pulleys and belt each become a standalone model
 * built at zero height offset. The item model puts all of these pieces together in one
 * two-block-tall model. Every model starts from the same texture map in part, so any helper can
 * refer to keys such as "#steel".
 */
package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.PartShapes;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamPumpBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamPumpParts;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeltDrive;
import io.github.velvonor.mc.servus.foundation.machine.pump.ElectricPumpParts;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** The 3D block and item models for the electric pump. */
final class ElectricPumpModels {

        private static final String NAME = "electric_pump";

        private ElectricPumpModels() {
        }

        static void electricPump(BlockStateProvider provider) {
                Block block = MachineContent.ELECTRIC_PUMP.get();

                // Both static halves are built with no offset, because the block state places each
                // one in its own block space.
                BlockModelBuilder lower = part(provider, NAME + "_lower");
                addLower(lower, 0);

                BlockModelBuilder upper = part(provider, NAME + "_upper");
                addUpper(upper, 0);

                MultiPartBlockStateBuilder builder = provider.getMultipartBuilder(block);
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                        // The Y rotation in degrees is the facing's quarter-turn count times 90,
                        // so each horizontal facing gets its own turned copy of both halves.
                        int rotation = PartShapes.quarters(facing) * 90;

                        // Each part matches on both HALF and FACING, so every state with a
                        // horizontal facing picks up one of these two models.
                        builder.part().modelFile(lower).rotationY(rotation).addModel()
                                        .condition(BeamPumpBlock.HALF, DoubleBlockHalf.LOWER)
                                        .condition(MachineBlock.FACING, facing).end();
                        builder.part().modelFile(upper).rotationY(rotation).addModel()
                                        .condition(BeamPumpBlock.HALF, DoubleBlockHalf.UPPER)
                                        .condition(MachineBlock.FACING, facing).end();
                }

                MachineModels.pumpStubParts(provider, builder);

                // The remaining pieces are only registered as models here; none of the calls below
                // adds them to the multipart builder.
                addBeam(part(provider, NAME + "_beam"), 0);

                MachineModels.rod(part(provider, NAME + "_rod"),
                                BeamPumpParts.ROD, 0, "#steel");
                MachineModels.rod(part(provider, NAME + "_con_rod"),
                                ElectricPumpParts.CON_ROD, 0, "#steel");

                addWheel(part(provider, NAME + "_wheel"), 0);

                MachineModels.box(part(provider, NAME + "_spoke"),
                                ElectricPumpParts.SPOKE, 0, "#steel", "#steel");
                addFan(part(provider, NAME + "_fan"), 0);

                MachineModels.box(part(provider, NAME + "_rim"),
                                ElectricPumpParts.RIM_SEGMENT, 0, "#steel", "#steel");

                addAxle(part(provider, NAME + "_axle"), 0);
                disc(part(provider, NAME + "_motor_pulley"),
                                ElectricPumpParts.MOTOR_PULLEY, 0);
                // Belt and mark straps take their coordinates straight from the part arrays, with
                // no height offset.
                strap(part(provider, NAME + "_belt"), ElectricPumpParts.BELT, "#belt");
                strap(part(provider, NAME + "_belt_mark"),
                                ElectricPumpParts.BELT_MARK, "#stone");

                // The item model is built last, from the same helpers, and bound as the block's
                // item model.
                provider.simpleBlockItem(block, item(provider));
        }

        /**
         * Every part model gets the full texture set, even textures it does not use, so the shared
         * box and rod helpers can name any key; the particle texture reuses the housing texture.
         */
        private static BlockModelBuilder part(BlockStateProvider provider, String name) {
                return MachineModels.blockModel(provider, name)
                                .texture("particle", provider.modLoc("block/electric_pump_housing"))
                                .texture("stone", provider.mcLoc("block/polished_blackstone"))
                                .texture("copper", provider.mcLoc("block/copper_block"))
                                .texture("oxidized", provider.mcLoc("block/oxidized_copper"))
                                .texture("steel", provider.modLoc("block/electric_pump_steel"))
                                .texture("housing", provider.modLoc("block/electric_pump_housing"))
                                .texture("terminal", provider.modLoc("block/electric_pump_terminal"))
                                .texture("grille", provider.modLoc("block/electric_pump_grille"))
                                .texture("fan", provider.modLoc("block/electric_pump_fan"))
                                .texture("belt", provider.modLoc("block/electric_pump_belt"))
                                .texture("pulley", provider.modLoc("block/electric_pump_pulley"));
        }

        private static void addLower(BlockModelBuilder m, float dy) {
                MachineModels.box(m, BeamPumpParts.BASE, dy, "#stone", "#stone");
                MachineModels.box(m, ElectricPumpParts.HOUSING, dy, "#housing", "#housing");
                for (float[] winding : ElectricPumpParts.WINDINGS) {
                        MachineModels.box(m, winding, dy, "#copper", "#copper");
                }
                MachineModels.box(m, ElectricPumpParts.TERMINAL, dy, "#terminal", "#terminal");
                MachineModels.box(m, ElectricPumpParts.MOTOR_CAP, dy, "#stone", "#stone");
                MachineModels.box(m, BeamPumpParts.SOCKET, dy, "#oxidized", "#oxidized");
                MachineModels.box(m, ElectricPumpParts.MOTOR_SHAFT, dy, "#steel", "#steel");
        }

        private static void addUpper(BlockModelBuilder m, float dy) {
                MachineModels.box(m, ElectricPumpParts.CAP, dy, "#stone", "#stone");
                MachineModels.box(m, ElectricPumpParts.POST_FOOT, dy, "#steel", "#steel");
                MachineModels.box(m, BeamPumpParts.POST, dy, "#steel", "#steel");
                MachineModels.box(m, ElectricPumpParts.GRILLE_BOX, dy, "#stone", "#stone");
                // The grille frame uses stone on every face except west, which is switched to the
                // grille texture.
                MachineModels.box(m, ElectricPumpParts.GRILLE_FRAME, dy, "#stone", "#stone")
                                .face(Direction.WEST).texture("#grille").end();
                MachineModels.box(m, ElectricPumpParts.BEARING_COLUMN, dy, "#stone", "#stone");
                MachineModels.box(m, ElectricPumpParts.BEARING, dy, "#housing", "#housing");
        }

        private static void addAxle(BlockModelBuilder m, float dy) {
                MachineModels.box(m, ElectricPumpParts.AXLE, dy, "#steel", "#steel");
                disc(m, ElectricPumpParts.AXLE_PULLEY, dy);
        }

        /**
         * Only the north and south faces are given, each with the full 0–16 UV, so the disc shows
         * only from the two sides along the Z axis.
         */
        private static void disc(BlockModelBuilder m, float[] d, float dy) {
                m.element()
                                .from(d[0], d[1] + dy, d[2]).to(d[3], d[4] + dy, d[5])
                                .face(Direction.NORTH).texture("#pulley").uvs(0, 0, 16, 16).end()
                                .face(Direction.SOUTH).texture("#pulley").uvs(0, 0, 16, 16).end();
        }

        /**
         * Turns a steel box about the Z axis around x 12, y 5 + dy and the box's own depth centre;
         * for a box spanning z 13 to 15 the pivot z is 14.
         */
        private static void turned(BlockModelBuilder m, float[] b, float dy, float degrees) {
                MachineModels.box(m, b, dy, "#steel", "#steel")
                                .rotation().origin(12, 5 + dy, (b[2] + b[5]) / 2)
                                .axis(Direction.Axis.Z).angle(degrees).end();
        }

        private static void addItemSpokesAndRim(BlockModelBuilder m, float dy) {
                // Six spokes are placed at 60-degree steps: 0, 60, 120, 180, 240 and 300.
                for (int i = 0; i < 6; i++) {
                        turned(m, ElectricPumpParts.SPOKE, dy, 360f * i / 6);
                }
                for (int i = 0; i < 12; i++) {
                        // The part array is cloned before it is changed, so the shared RIM_SEGMENT
                        // stays intact for the block model. Each of the 12 segments (30-degree
                        // steps) is pushed back 0.005 per index in z, up to 0.055 for the last, so
                        // neighbouring segments never sit at exactly the same depth.
                        float[] r = ElectricPumpParts.RIM_SEGMENT.clone();
                        r[2] -= i * 0.005f;
                        r[5] -= i * 0.005f;
                        turned(m, r, dy, 360f * i / 12);
                }
        }

        private static void addItemBelt(BlockModelBuilder m) {
                BeltDrive drive = ElectricPumpParts.DRIVE;
                int segments = 8;

                // The two straight strands come from the drive as x1, y1, x2, y2 and are laid down
                // with no overlap.
                for (int side = 0; side < 2; side++) {
                        float[] s = drive.strand(side);
                        beltPiece(m, s[0], s[1], s[2], s[3], 0);
                }

                for (int pulley = 0; pulley < 2; pulley++) {
                        // Each pulley arc is split into 8 chords between arc fractions i/8 and
                        // (i+1)/8 (0, 0.125, … 1). Each chord is lengthened by 0.06 at both ends
                        // so that neighbouring pieces overlap at the joints.
                        for (int i = 0; i < segments; i++) {
                                float[] a = drive.arcPoint(pulley, (double) i / segments);
                                float[] b = drive.arcPoint(pulley, (double) (i + 1) / segments);
                                beltPiece(m, a[0], a[1], b[0], b[1], 0.06f);
                        }
                }
        }

        private static void beltPiece(BlockModelBuilder m, float x1, float y1,
                        float x2, float y2, float overlap) {
                // Builds a 0.4-wide upright strap centred on the segment's midpoint and as long as
                // the segment plus twice the overlap. It is then rotated about Z at that midpoint
                // by atan2(-dx, dy). For (0,0)→(0,4): midpoint (0,2), reach 2, angle 0, so the
                // strap stays upright.
                float half = 0.2f;
                float mx = (x1 + x2) / 2;
                float my = (y1 + y2) / 2;
                float reach = (float) Math.hypot(x2 - x1, y2 - y1) / 2 + overlap;
                float degrees = (float) Math.toDegrees(Math.atan2(-(x2 - x1), y2 - y1));

                strap(m, new float[] { mx - half, my - reach, 13.5f, mx + half, my + reach, 14.5f },
                                "#belt")
                                .rotation().origin(mx, my, 14).axis(Direction.Axis.Z).angle(degrees).end();
        }

        /**
         * All faces take the texture with UV 2–14 by 0–16, then up and down are narrowed to a
         * one-pixel strip. The element builder is returned so that callers such as beltPiece can
         * add a rotation.
         */
        private static ModelBuilder<BlockModelBuilder>.ElementBuilder strap(BlockModelBuilder m,
                        float[] b, String texture) {
                return m.element()
                                .from(b[0], b[1], b[2]).to(b[3], b[4], b[5])
                                .allFaces((direction, face) -> face.texture(texture).uvs(2, 0, 14, 16))
                                .face(Direction.UP).uvs(2, 7, 14, 8).end()
                                .face(Direction.DOWN).uvs(2, 7, 14, 8).end();
        }

        private static void addBeam(BlockModelBuilder m, float dy) {
                MachineModels.box(m, BeamPumpParts.BEAM, dy, "#steel", "#steel");
        }

        private static void addWheel(BlockModelBuilder m, float dy) {
                MachineModels.box(m, ElectricPumpParts.HUB, dy, "#steel", "#steel");
                // A second hub box is turned 45 degrees about the same pivot as the spokes and
                // overlaps the plain hub.
                turned(m, ElectricPumpParts.HUB_TURNED, dy, 45);
                MachineModels.box(m, ElectricPumpParts.PIN, dy, "#steel", "#steel");
        }

        private static void addFan(BlockModelBuilder m, float dy) {
                float[] f = ElectricPumpParts.FAN;
                // Only the west and east faces are textured, so the fan is a flat panel seen along
                // the X axis.
                m.element()
                                .from(f[0], f[1] + dy, f[2]).to(f[3], f[4] + dy, f[5])
                                .face(Direction.WEST).texture("#fan").uvs(0, 0, 16, 16).end()
                                .face(Direction.EAST).texture("#fan").uvs(0, 0, 16, 16).end();
        }

        private static ModelFile item(BlockStateProvider provider) {
                // Upper-block pieces are raised by 16 so that they sit one block above the lower
                // half. The beam rod, the motor pulley and the belt stay at their lower-block
                // coordinates.
                BlockModelBuilder m = part(provider, NAME + "_item");

                addLower(m, 0);
                addUpper(m, 16);

                addBeam(m, 16);
                MachineModels.rod(m, BeamPumpParts.ROD, 0, "#steel");
                MachineModels.rod(m, ElectricPumpParts.CON_ROD, 16, "#steel");

                addWheel(m, 16);
                addItemSpokesAndRim(m, 16);
                addAxle(m, 16);
                disc(m, ElectricPumpParts.MOTOR_PULLEY, 0);
                addItemBelt(m);
                addFan(m, 16);

                MachineModels.twoBlockDisplay(m);
                return m;
        }
}
