/*
 * Keeps a digits-only text box of at most six characters in step with a value read through
 * headValue, and sends the player's edit through send when the box loses focus. tick must run
 * regularly: it notices focus loss and refreshes the shown value. commit parses and clamps the
 * text, writes the result back into the box, and sends it only if it differs from the current head
 * value.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.field.FieldAmount;

import java.util.function.IntSupplier;
import java.util.function.LongConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class AmountField {

    private static final int MAX_LENGTH = 6;
    private static final int ANSWER_TICKS = 20;

    private final EditBox box;
    private final FieldAmount amount;
    private final IntSupplier headValue;
    private final LongConsumer send;
    private boolean wasFocused;
    /**
     * A value of -1 means nothing is waiting for an answer, so showHeadValue's hold is skipped.
     */
    private int sent = -1;
    private int answerTicks;

    AmountField(Font font, int x, int y, int width, int height,
                FieldAmount amount, Component name, IntSupplier headValue, LongConsumer send) {
        this.amount = amount;
        this.headValue = headValue;
        this.send = send;
        this.box = new EditBox(font, x, y, width, height, name);
        box.setMaxLength(MAX_LENGTH);
        // Any input containing a non-digit is rejected, so the text never holds a sign or
        // separator.
        box.setFilter(text -> text.chars().allMatch(c -> c >= '0' && c <= '9'));
        box.setValue(String.valueOf(headValue.getAsInt()));
    }

    EditBox box() {
        return box;
    }

    boolean isFocused() {
        return box.isFocused();
    }

    void tick() {
        boolean focused = box.isFocused();
        // Commits only on the tick where focus goes from held to lost, so each edit is sent once.
        if (wasFocused && !focused) commit();
        wasFocused = focused;
        // Refreshing only while unfocused keeps the player's typing from being overwritten.
        if (!focused) showHeadValue();
    }

    void commit() {
        // Clearing the flag stops the next tick from committing again if commit was called
        // directly and focus then drops.
        wasFocused = false;
        int value = amount.clamp(FieldAmount.parse(box.getValue()));
        box.setValue(String.valueOf(value));
        if (value != headValue.getAsInt()) {
            send.accept(value);
            sent = value;
            answerTicks = ANSWER_TICKS;
        }
    }

    private void showHeadValue() {
        int head = headValue.getAsInt();
        // Keep showing the sent value for a while until the server's answer arrives
        if (sent >= 0 && head != sent && answerTicks-- > 0) return;
        sent = -1;
        String text = String.valueOf(head);
        if (!text.equals(box.getValue())) box.setValue(text);
    }
}
