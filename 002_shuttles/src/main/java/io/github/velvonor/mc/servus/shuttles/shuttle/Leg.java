/*
 * Stages of a shuttle's trip; saves record each stage by its name.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle;

enum Leg { TO_SOURCE, TO_TARGET, TO_STATION, TO_TERMINAL, WAITING_ROOM, HOME, TO_FIELD, WORKING, TO_SUPPLY, TO_HEAD, TO_STORE, STRANDED }
