// Stand-in for FML's IConfigSpec: only what Servus calls.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
