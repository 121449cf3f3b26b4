// Stand-in for NeoForge's ICondition: only what Servus calls.
package net.neoforged.neoforge.common.conditions;

/** A load condition attached to a data file; the stand-in writes none of its own. */
public interface ICondition {
}
