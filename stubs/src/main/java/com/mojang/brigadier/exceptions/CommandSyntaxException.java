// Stand-in for Mojang's brigadier CommandSyntaxException: only what Servus calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
