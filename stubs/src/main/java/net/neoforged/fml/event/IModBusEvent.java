// Stand-in for FML's IModBusEvent: a marker for events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
