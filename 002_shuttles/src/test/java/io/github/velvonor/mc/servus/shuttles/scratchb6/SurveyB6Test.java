package io.github.velvonor.mc.servus.shuttles.scratchb6;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import org.junit.jupiter.api.Test;

class SurveyB6Test {
    @Test
    void survey() {
        try { Class.forName("io.github.velvonor.mc.servus.shuttles.gametest.GameTestRun"); } catch (Exception ex) { throw new RuntimeException(ex); }
        String rx = System.getProperty("b6.rx", System.getenv().getOrDefault("B6RX", ".*"));
        Map<Identifier, GameTestInstance> tests = new TreeMap<>(ShuttlesWorld.LOADED.event(RegisterGameTestsEvent.class).getTests());
        int pass = 0, fail = 0;
        for (var e : tests.entrySet()) {
            if (!e.getKey().getNamespace().equals("servus_shuttles") || !e.getKey().getPath().matches(rx)) continue;
            String result;
            try {
                ShuttlesWorld world = new ShuttlesWorld();
                ((FunctionGameTestInstance) e.getValue()).run(world.helper);
                int max = e.getValue().info().maxTicks();
                for (int i = 0; i < max && !world.helper.isDone(); i++) world.tick(1);
                if (world.helper.succeeded()) { result = "PASS"; pass++; }
                else {
                    fail++;
                    Throwable t = world.helper.failure() != null ? world.helper.failure() : world.helper.lastWaitError();
                    result = "FAIL " + (t == null ? "timeout" : t.toString().replace('\n', ' '));
                    if (t != null && !(t instanceof net.minecraft.gametest.framework.GameTestAssertException)) {
                        StackTraceElement[] st = t.getStackTrace();
                        for (int i = 0; i < Math.min(6, st.length); i++) result += "\n      at " + st[i];
                    }
                }
            } catch (Throwable t) {
                fail++;
                result = "ERROR " + t;
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < Math.min(8, st.length); i++) result += "\n      at " + st[i];
            }
            System.out.println("B6 " + e.getKey().getPath() + " " + result);
        }
        System.out.println("B6 total pass=" + pass + " fail=" + fail);
    }
}
