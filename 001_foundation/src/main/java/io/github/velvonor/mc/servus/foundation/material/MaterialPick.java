package io.github.velvonor.mc.servus.foundation.material;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Picks a crafted item's material from the materials its inputs carry. */
public final class MaterialPick {

    private MaterialPick() {
    }

    /**
     * The id named most often; on a tie the one named first. Null for an empty list.
     */
    public static String pick(List<String> ids) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String id : ids) {
            counts.merge(id, 1, Integer::sum);
        }
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }
}
