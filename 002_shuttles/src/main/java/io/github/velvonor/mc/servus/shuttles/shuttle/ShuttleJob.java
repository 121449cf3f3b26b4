/*
 * Sealed set of shuttle job kinds, each with an id. By default a job needs the warehouse.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;

public sealed interface ShuttleJob
        permits PickJob, PutAwayJob, FieldJob, FertilizeJob, SupplyJob, FluidJob {
    int id();

    default JobNeeds needs() {
        return JobNeeds.WAREHOUSE;
    }

    /**
     * Only two picks with equal source and terminal, or two put-aways with equal station and
     * target, count as the same way. A mix of kinds never does.
     */
    default boolean sameWay(ShuttleJob other) {
        if (this instanceof PickJob pick && other instanceof PickJob that) {
            return pick.source().equals(that.source()) && pick.terminal().equals(that.terminal());
        }
        if (this instanceof PutAwayJob putAway && other instanceof PutAwayJob otherPutAway) {
            return putAway.station().equals(otherPutAway.station()) && putAway.target().equals(otherPutAway.target());
        }
        return false;
    }
}
