package io.github.velvonor.mc.servus.foundation.machine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import org.junit.jupiter.api.Test;

class ScratchRunTest {
    @Test
    void run() throws Exception {
        List<String> classes = List.of(
            "io.github.velvonor.mc.servus.foundation.machine.pump.PumpGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.sink.SinkGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.sink.ChimneyGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.mill.MillGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.anchor.AnchorGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.MachineGameTests",
            "io.github.velvonor.mc.servus.foundation.machine.MachineBaseGameTests",
            "io.github.velvonor.mc.servus.foundation.adapter.AdapterGameTests");
        int pass = 0, fail = 0;
        for (String name : classes) {
            for (Method m : Class.forName(name).getDeclaredMethods()) {
                ServusGameTest a = m.getAnnotation(ServusGameTest.class);
                if (a == null || !Modifier.isStatic(m.getModifiers())) continue;
                MachineWorld world = new MachineWorld();
                GameTestHelper helper = new GameTestHelper(world.level, new BlockPos(0, 64, 0), new BlockPos(12, 6, 12));
                String result;
                try {
                    m.setAccessible(true);
                    m.invoke(null, helper);
                    for (int i = 0; i < a.timeoutTicks() + 5 && !helper.isDone(); i++) {
                        world.tick(1);
                        helper.tick();
                    }
                    Throwable why = helper.failure() != null ? helper.failure() : helper.lastWaitError();
                    result = helper.succeeded() ? "PASS" : "FAIL " + (why == null ? "timeout" : why);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    result = "FAIL " + e.getCause();
                    if (!(e.getCause() instanceof net.minecraft.gametest.framework.GameTestAssertException)) e.getCause().printStackTrace(System.out);
                } catch (Throwable e) {
                    result = "FAIL " + e;
                }
                if (result.startsWith("PASS")) pass++; else fail++;
                System.out.println("GT " + name.substring(name.lastIndexOf('.') + 1) + "." + m.getName() + " " + result);
            }
        }
        System.out.println("GT TOTAL pass=" + pass + " fail=" + fail);
    }
}
