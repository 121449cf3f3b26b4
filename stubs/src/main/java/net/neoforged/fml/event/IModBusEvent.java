// Stand-in for FML's IModBusEvent: only what Servus calls.
// A marker for events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
