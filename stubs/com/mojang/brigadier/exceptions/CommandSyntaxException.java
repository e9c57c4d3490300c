// Stand-in for Brigadier's CommandSyntaxException: the checked error a parser throws on bad input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
