/*
 * Supplies the English (en_us) display text for the servus_shuttles namespace during NeoForge data
 * generation. The class overrides addTranslations, which the base LanguageProvider calls when the
 * data run executes. Each add call pairs a translation key with its text, and the base class
 * writes the collected pairs to the language file. Block and item names are keyed through the
 * registered objects, while GUI, tooltip, message and tag texts use literal keys. A private helper
 * adds the fluid gantry and potato.* texts in the same pass, so every entry shares one key set,
 * and a repeated key stops the run.
 */
package io.github.velvonor.mc.servus.shuttles.datagen;

import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import net.minecraft.data.PackOutput;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.LanguageProvider;

/**
 * The class is package-private and final, so only code in this datagen package can create it and
 * nothing can subclass it. It fills exactly one locale; a second language would need its own
 * provider with a different locale string.
 */
final class ServusShuttlesLanguageProvider extends LanguageProvider {

    /**
     * Takes the PackOutput from the code that registers this provider with the data generator. The
     * base class uses it to decide where the generated language file is written.
     */
    ServusShuttlesLanguageProvider(PackOutput output) {
        // The second argument is the namespace and the third is the locale, so the result is the
        // en_us language file of servus_shuttles. Keys are plain strings and are not checked
        // against this namespace. A misspelled key is therefore written as it stands, and the game
        // then shows the raw key wherever code asks for the correctly spelled one.
        super(output, "servus_shuttles", "en_us");
    }

    /**
     * The base provider calls this once before it saves. Every entry has to be added here or in a
     * method called from here, because nothing added after the save is written. Entries are
     * grouped by feature, but their order does not change which text a key gets; only the set of
     * key and text pairs matters.
     */
    @Override
    protected void addTranslations() {
        // The Block overload takes its key from the block's description id, so the name follows
        // the block's registry name without the key being spelled out. get() resolves the
        // registered block while the provider runs, so the block has to be registered by the time
        // this executes.
        add(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(), "Warehouse Controller");
        add(ServusShuttlesBlocks.STORAGE_TERMINAL.get(), "Storage Terminal");
        add(ServusShuttlesBlocks.RAIL.get(), "Warehouse Rail");
        add(ServusShuttlesBlocks.ELEVATOR.get(), "Rail Elevator");
        add(ServusShuttlesBlocks.HEAVY_RACK.get(), "Heavy Duty Rack");
        // This is a raw key rather than a block entry: a tooltip format whose single %s is filled
        // by the caller. The label Wood: is part of the text, so the caller passes only the value
        // to show after it.
        add("tooltip.servus_shuttles.heavy_rack.wood", "Wood: %s");
        add(ServusShuttlesBlocks.INBOUND_STATION.get(), "Inbound Station");
        add(ServusShuttlesBlocks.PACKING_STATION.get(), "Packing Station");
        add(ServusShuttlesBlocks.SHUTTLE_GARAGE.get(), "Shuttle Garage");
        add(ServusShuttlesBlocks.OUTBOUND_STATION.get(), "Outbound Station");
        add(ServusShuttlesBlocks.CRAFTING_STATION.get(), "Crafting Station");
        add(ServusShuttlesBlocks.CRAFTING_CPU.get(), "Crafting CPU");
        add(ServusShuttlesBlocks.CPU_BUFFER.get(), "CPU Buffer");

        // The production terminal texts start here. Keys that end in a plain noun are fixed
        // labels. Keys whose text contains %s are formats, and Minecraft fills their arguments in
        // the order they appear, so every caller must pass its values in that order.
        add(ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(), "Production Terminal");
        add(ServusShuttlesBlocks.PATTERN_STORAGE.get(), "Pattern Storage");
        add("gui.servus_shuttles.production.tab.machines", "Machines");
        add("gui.servus_shuttles.production.tab.crafting", "Crafting");
        add("gui.servus_shuttles.production.no_jobs", "No crafting jobs");
        // Takes three arguments: the CPU count, the slots in use and the total slots. With 3, 5
        // and 12 the line reads 3 CPUs, 5 of 12 slots.
        add("gui.servus_shuttles.production.cpus_header", "%s CPUs, %s of %s slots");
        // The count is written into the text, so the single-CPU case reads 1 CPU instead of 1
        // CPUs. This key therefore takes two arguments, not three, and the caller has to choose it
        // when the count is exactly one. With 4 and 8 it reads 1 CPU, 4 of 8 slots.
        add("gui.servus_shuttles.production.cpus_header_one", "1 CPU, %s of %s slots");
        // Takes four arguments in order: the CPU's position, the used slots, the total slots and
        // the waiting count. The position arrives as whatever text the caller formats for it; this
        // entry only supplies the words around it.
        add("gui.servus_shuttles.production.cpu_line", "CPU at %s: %s of %s slots, %s waiting");
        add("gui.servus_shuttles.production.tab.cpus", "CPUs");
        // A position followed by three sizes joined with a literal x. Passing a position and then
        // 2, 3, 2 renders CPU at that position, 2x3x2, the same box notation that
        // message.servus_shuttles.cpu.formed uses below.
        add("gui.servus_shuttles.production.cpu.title", "CPU at %s, %sx%sx%s");
        add("gui.servus_shuttles.production.cpu.blocks", "%s CPU blocks, %s Buffer blocks");
        add("gui.servus_shuttles.production.cpu.slots", "%s of %s slots");
        add("gui.servus_shuttles.production.cpu.waiting", "%s waiting");
        add("gui.servus_shuttles.production.cpu.buffer", "Buffer: %s of %s stacks");
        add("gui.servus_shuttles.production.cpu.no_buffer", "No buffer");
        // Takes three arguments: a count, an item name and a job number. The # is literal text, so
        // the caller passes the bare number; 4, Iron Ingot and 17 render 4 Iron Ingot for job #17.
        // item_leaving takes the same three arguments in the same order.
        add("gui.servus_shuttles.production.cpu.item", "%s %s for job #%s");
        add("gui.servus_shuttles.production.cpu.item_leaving", "%s %s leaving for storage (job #%s)");
        add("gui.servus_shuttles.production.job.buffer", "In CPU buffer for %s: %s");
        add("gui.servus_shuttles.production.job.buffer_for", "In CPU buffer for %s");
        // These are two wordings of the same event. overflow names the items through its %s, while
        // overflow_head is a fixed sentence, so it takes no arguments at all.
        add("gui.servus_shuttles.production.job.overflow", "Buffer full: %s went to storage");
        add("gui.servus_shuttles.production.job.overflow_head", "Went to storage because the CPU buffer was full");
        add("gui.servus_shuttles.production.job.done", "Done");
        add("gui.servus_shuttles.production.job.cancelled", "Cancelled");
        add("gui.servus_shuttles.production.job.running", "Running");
        add("gui.servus_shuttles.production.job.waiting_cpu", "Waiting for a CPU");
        // Takes two arguments, a count and an item, so 3 and Stick give Waiting: 3 Stick missing.
        // The Waiting lines that follow name a single cause and take one argument each.
        add("gui.servus_shuttles.production.job.missing", "Waiting: %s %s missing");
        add("gui.servus_shuttles.production.job.out_of_fuel", "Waiting: %s out of fuel");
        add("gui.servus_shuttles.production.job.no_power", "Waiting for power: %s");
        add("gui.servus_shuttles.production.job.blocked", "Waiting: %s");
        add("gui.servus_shuttles.production.job.waiting_machine", "Waiting for %s");
        add("gui.servus_shuttles.production.job.delivering", "%s: getting ingredients");
        // Takes four arguments in order, so the caller must supply all four even when one of them
        // is empty text. sending takes three arguments.
        add("gui.servus_shuttles.production.job.working", "%s: %s %s of %s");
        add("gui.servus_shuttles.production.job.sending", "%s: sending %s to %s");
        add("gui.servus_shuttles.production.job.cancel", "Cancel this job");
        // The verb fragments are lowercase and take no arguments, so they read correctly only when
        // they are placed inside another line, not when shown alone. campfire_cooking and
        // stonecutting get shorter words than their key names: cooking and cutting.
        add("gui.servus_shuttles.production.verb.crafting", "crafting");
        add("gui.servus_shuttles.production.verb.smelting", "smelting");
        add("gui.servus_shuttles.production.verb.blasting", "blasting");
        add("gui.servus_shuttles.production.verb.smoking", "smoking");
        add("gui.servus_shuttles.production.verb.campfire_cooking", "cooking");
        add("gui.servus_shuttles.production.verb.stonecutting", "cutting");
        add("gui.servus_shuttles.production.verb.crushing", "crushing");
        add("gui.servus_shuttles.production.verb.assembling", "assembling");
        add("gui.servus_shuttles.production.verb.working", "working");
        // crafting takes one argument and crafting_left takes two, so a caller that shows a
        // remaining amount must switch keys. With Bread and 3 the second one reads crafting Bread,
        // 3 left.
        add("gui.servus_shuttles.production.machine.crafting", "crafting %s");
        add("gui.servus_shuttles.production.machine.crafting_left", "crafting %s, %s left");
        // These machine states are lowercase fragments without arguments, except blocked, which
        // appends its one argument after the colon.
        add("gui.servus_shuttles.production.machine.idle", "idle");
        add("gui.servus_shuttles.production.machine.out_of_fuel", "out of fuel");
        add("gui.servus_shuttles.production.machine.blocked", "blocked: %s");
        add("gui.servus_shuttles.production.machine.no_machine", "no machine it knows");
        add("gui.servus_shuttles.production.machine.no_recipes", "no recipes");
        add("gui.servus_shuttles.production.machine.upkeep_only", "upkeep only");
        // makes takes a single count, so 12 reads Can make 12 items. any_pattern is its fixed
        // alternative and takes no argument.
        add("gui.servus_shuttles.production.machine.makes", "Can make %s items");
        add("gui.servus_shuttles.production.machine.any_pattern", "Crafts any pattern");
        add("gui.servus_shuttles.production.machine.at", "At %s");
        add("gui.servus_shuttles.production.no_line", "Not on a data line");
        add("gui.servus_shuttles.production.loading", "Loading...");
        add("gui.servus_shuttles.production.nothing", "No Crafting CPU or warehouse on this data line");
        add("gui.servus_shuttles.production.no_machines", "No machines on this data line");
        add("gui.servus_shuttles.production.no_cpu", "No Crafting CPU on this data line");
        // Takes three arguments. With 16, Coal and 64 the line reads Upkeep: 16 Coal of 64.
        add("gui.servus_shuttles.production.upkeep", "Upkeep: %s %s of %s");
        // The origin fragments are lowercase and take no arguments, in the same style as the verb
        // fragments above.
        add("gui.servus_shuttles.production.origin.request", "request");
        add("gui.servus_shuttles.production.origin.rule", "stock rule");
        add("gui.servus_shuttles.production.origin.manual", "manual");
        // Every CPU forming failure starts with Not formed, and only the two lines after the
        // failures report success. The 2x2x2 size here is literal text, not an argument, so it
        // stays as written whatever size the forming code checks.
        add("message.servus_shuttles.cpu.casing", "Not formed: build a solid box of at least 2x2x2 CPU and Buffer blocks and use the Configuration Carrot on it");
        // Unlike the casing message, the limit here is an argument, so the number the player sees
        // comes from the caller: passing 512 reads Not formed: more than 512 blocks are joined.
        add("message.servus_shuttles.cpu.too_big", "Not formed: more than %s blocks are joined");
        add("message.servus_shuttles.cpu.too_small", "Not formed: every side of a CPU needs at least 2 blocks");
        add("message.servus_shuttles.cpu.not_a_box", "Not formed: the blocks are not a box");
        // Takes three arguments, the x, y and z of the gap, separated by plain spaces, so 10, 64,
        // -3 renders gap at 10 64 -3.
        add("message.servus_shuttles.cpu.gap", "Not formed: gap at %s %s %s");
        add("message.servus_shuttles.cpu.no_cpu_block", "Not formed: a CPU needs at least one Crafting CPU block");
        // Takes five arguments: the three box sides, then the CPU block count and the Buffer block
        // count. A 2x3x2 box with 10 CPU and 2 Buffer blocks reads Crafting CPU formed: 2x3x2, 10
        // CPU blocks, 2 Buffer blocks.
        add("message.servus_shuttles.cpu.formed", "Crafting CPU formed: %sx%sx%s, %s CPU blocks, %s Buffer blocks");
        // Takes five arguments in order: slots used, slot total, waiting count, buffer stacks used
        // and buffer stack total. 2, 8, 1, 5, 27 reads 2 of 8 order slots in use, 1 waiting, 5 of
        // 27 buffer stacks.
        add("message.servus_shuttles.cpu.summary", "Crafting CPU: %s of %s order slots in use, %s waiting, %s of %s buffer stacks");

        // These are the crafting station's button labels and status texts. Of the statuses, only
        // left takes an argument, so 3 reads 3 left, while idle and no_match are fixed.
        add("gui.servus_shuttles.crafting_station.save", "Save");
        add("gui.servus_shuttles.crafting_station.delete", "Delete");
        add("gui.servus_shuttles.crafting_station.cancel", "Cancel");
        add("gui.servus_shuttles.crafting_station.no_match", "No matching recipe");
        add("gui.servus_shuttles.crafting_station.idle", "Idle");
        add("gui.servus_shuttles.crafting_station.left", "%s left");

        // The outbound station texts. keep_line takes a count and then an item, so 32 and Torch
        // read Keep 32 Torch.
        add("gui.servus_shuttles.outbound.keep", "Keep stocked");
        add("gui.servus_shuttles.outbound.buffer", "Buffer");
        add("gui.servus_shuttles.outbound.keep_hint", "Click with an item to keep it stocked here");
        add("gui.servus_shuttles.outbound.keep_line", "Keep %s %s");
        add("gui.servus_shuttles.outbound.keep_adjust", "Scroll to adjust, shift for a stack, right click to clear");
        // Each short.* reason takes the item as its only argument, placed in front of the colon.
        // The same item therefore reads Torch: nothing in stock or Torch: the warehouse is
        // offline, depending on which key the caller picks.
        add("gui.servus_shuttles.outbound.short.out_of_stock", "%s: nothing in stock");
        add("gui.servus_shuttles.outbound.short.needs_shuttle", "%s: no shuttle available");
        add("gui.servus_shuttles.outbound.short.no_rail", "%s: this station has no rail for shuttle deliveries");
        add("gui.servus_shuttles.outbound.short.offline", "%s: the warehouse is offline");
        add("message.servus_shuttles.garage.occupied", "Take the shuttles out of the garage first");
        // Takes three arguments: shuttles present, capacity and shuttles out. status_paused takes
        // the same three arguments and adds a fixed paused, so a caller can switch between the two
        // keys without changing what it passes.
        add("gui.servus_shuttles.garage.status", "%s of %s shuttles, %s out");
        add("gui.servus_shuttles.garage.status_paused", "%s of %s shuttles, %s out, paused");
        add("gui.servus_shuttles.garage.recall", "Recall");
        add("gui.servus_shuttles.garage.active", "Active");
        add("gui.servus_shuttles.garage.paused", "Paused");
        // Each stranded line takes three arguments, a shuttle, a count and an item, followed by a
        // fixed reason after the colon. With Shuttle #4, 12 and Cobblestone the first reads
        // Shuttle #4 holds 12 Cobblestone: no room.
        add("gui.servus_shuttles.garage.stranded.no_room", "%s holds %s %s: no room");
        add("gui.servus_shuttles.garage.stranded.no_way", "%s holds %s %s: no way to a rack with room");
        // lock.in and lock.out take three arguments and start with the shuttle. The _waiting forms
        // drop that first argument and take only the count and the item.
        add("gui.servus_shuttles.lock.in", "Reserved: %s brings %s %s");
        add("gui.servus_shuttles.lock.out", "Reserved: %s takes %s %s");
        add("gui.servus_shuttles.lock.in_waiting", "Reserved: brings %s %s, waiting for a shuttle");
        add("gui.servus_shuttles.lock.out_waiting", "Reserved: takes %s %s, waiting for a shuttle");
        // The Item overload keys each of these names by the item's description id, the item
        // counterpart of the Block overload used above.
        add(ServusShuttlesItems.SHUTTLE_MK1.get(), "Shuttle Mk1");
        add(ServusShuttlesItems.SHUTTLE_MK2.get(), "Shuttle Mk2");
        add(ServusShuttlesItems.SHUTTLE_MK3.get(), "Shuttle Mk3");
        add(ServusShuttlesItems.HANDLING_UPGRADE.get(), "Handling Upgrade");
        add(ServusShuttlesItems.RANGE_UPGRADE.get(), "Range Upgrade");
        add(ServusShuttlesItems.WIRELESS_UPGRADE.get(), "Wireless Upgrade");
        // Two literals joined with + form one translation, and + adds no separator. The trailing
        // space after the colon is what keeps antenna: and with apart in the final text. The value
        // takes no arguments.
        add("item.servus_shuttles.wireless_upgrade.tooltip",
                "Goes into a Warehouse Controller and makes it the site's antenna: "
                        + "with power, the warehouse trades with other sites over a wireless line, for FE per item and distance");

        add("gui.servus_shuttles.controller.wireless", "Wireless");
        // As with the upgrade tooltip, the space at the end of the first literal separates the two
        // sentences once they are joined.
        add("gui.servus_shuttles.controller.wireless.tooltip",
                "A Wireless Upgrade makes this controller the site's antenna. "
                        + "With power it trades with other sites; Packing Stations pack and unpack");
        // Takes two arguments, stored energy and capacity, with FE as literal unit text, so 5000
        // and 100000 show 5000 / 100000 FE. The numbers appear exactly as the caller formats them;
        // this text adds no grouping or rounding.
        add("gui.servus_shuttles.controller.energy", "%s / %s FE");
        // items and fluids take a used and a total value each; fluids puts mB after the second
        // one. no_racks and no_gantry are fixed replacements for those lines.
        add("gui.servus_shuttles.storage.items", "Items: %s / %s slots");
        add("gui.servus_shuttles.storage.fluids", "Fluids: %s / %s mB");
        add("gui.servus_shuttles.storage.no_racks", "Items: no racks");
        add("gui.servus_shuttles.storage.no_gantry", "Fluids: no Storage gantry");
        add("gui.servus_shuttles.storage.bays", "%s rack bays");
        add("gui.servus_shuttles.storage.gantries", "%s Storage gantries");
        // full_zones takes one argument after Full:, while no_zone is a fixed text in parentheses.
        add("gui.servus_shuttles.storage.full_zones", "Full: %s");
        add("gui.servus_shuttles.storage.no_zone", "(no zone)");
        add("gui.servus_shuttles.storage.slots", "%s / %s");
        add("gui.servus_shuttles.storage.fluid_row", "Fluids");
        add("gui.servus_shuttles.storage.mb", "%s / %s mB");
        add("gui.servus_shuttles.storage.racks_none", "No racks");
        add("gui.servus_shuttles.storage.warehouse", "Warehouse");
        add("gui.servus_shuttles.production.tab.storage", "Storage");
        add("gui.servus_shuttles.production.no_warehouse", "No warehouse on this data line");
        // energy_use adds a third argument, the rate, to the energy pair: 5000, 100000 and 40 show
        // 5000 / 100000 FE, using 40 FE/s.
        add("gui.servus_shuttles.controller.energy_use", "%s / %s FE, using %s FE/s");
        add("gui.servus_shuttles.controller.no_power", "No power: the warehouse's automation waits");
        // The two literals join into one tooltip, and the space after line. is the only separator
        // between the sentences.
        add("gui.servus_shuttles.controller.energy.tooltip",
                "FE stored and FE used during the last second. Feed the controller through a power line. "
                        + "Shuttles, wakes, Crafting Stations and the wireless transfers this site receives are paid from it");
        add("gui.servus_shuttles.controller.sites.no_upgrade", "Insert a Wireless Upgrade to trade with other sites");
        // The single argument is an FE amount placed before the unit, so 2000 reads Needs 2000 FE
        // for wireless.
        add("gui.servus_shuttles.controller.sites.no_power", "Needs %s FE for wireless");
        add("gui.servus_shuttles.controller.name", "Site name");
        add("gui.servus_shuttles.controller.name_hint", "Name this site");
        add("gui.servus_shuttles.controller.online", "Online");
        add("gui.servus_shuttles.controller.offline_none", "Offline: no controller");
        add("gui.servus_shuttles.controller.offline_multiple", "Offline: more than one controller");
        // chunks takes one count; covered and over each take a count of chunks and then a total,
        // so 3 and 4 read 3 of 4 chunks covered.
        add("gui.servus_shuttles.controller.chunks", "Spans %s chunks");
        add("gui.servus_shuttles.controller.covered", "%s of %s chunks covered");
        add("gui.servus_shuttles.controller.over", "%s of %s chunks: over capacity");
        add("gui.servus_shuttles.controller.upgrades", "Anchor Upgrades");
        add("gui.servus_shuttles.controller.upgrades.tooltip",
                "Each upgrade covers more chunks of the site. A site larger than its upgrades cover never wakes");
        add("gui.servus_shuttles.controller.wake.awake", "Awake for a transfer");
        // grace takes a number followed by a literal s, so 12 reads Awake, sleeps in 12 s. waiting
        // appends one argument after the colon.
        add("gui.servus_shuttles.controller.wake.grace", "Awake, sleeps in %s s");
        add("gui.servus_shuttles.controller.wake.waiting", "Waiting to wake: %s");
        // The wake.reason.* entries are short lowercase fragments without arguments. They fit the
        // %s of controller.wake.waiting above, so no power reads Waiting to wake: no power.
        add("gui.servus_shuttles.wake.reason.allowed", "allowed");
        add("gui.servus_shuttles.wake.reason.no_upgrade", "no Anchor Upgrade");
        add("gui.servus_shuttles.wake.reason.over_capacity", "over capacity");
        add("gui.servus_shuttles.wake.reason.no_owner", "no owner");
        add("gui.servus_shuttles.wake.reason.ftb_chunks", "use FTB Chunks");
        add("gui.servus_shuttles.wake.reason.team_limit", "team limit reached");
        add("gui.servus_shuttles.wake.reason.no_power", "no power");
        add("gui.servus_shuttles.crafting_station.no_power", "Waiting for power");
        add("gui.servus_shuttles.controller.map.tooltip", "The chunks of this site. The gold square holds the controller");
        // These name the three tool items through the same Item overload as the shuttles.
        add(ServusShuttlesItems.HARVESTER.get(), "Harvester");
        add(ServusShuttlesItems.SPREADER.get(), "Spreader");
        add(ServusShuttlesItems.TANKER.get(), "Tanker");

        add(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), "Shuttle Workshop");
        add(ServusShuttlesBlocks.FARM_RAIL.get(), "Farm Rail");
        add(ServusShuttlesBlocks.FIELD_HEAD.get(), "Field Head");
        // The field head texts start here. crop_none and crop_no_stock are fixed texts without
        // arguments.
        add("gui.servus_shuttles.field_head.crop_picker", "Crop");
        add("gui.servus_shuttles.field_head.crop_none", "None, harvest only");
        add("gui.servus_shuttles.field_head.crop_no_stock",
                "None in the warehouse: the first planting needs seeds there");
        // water takes two amounts in mB, so 2000 and 8000 read Water 2000 / 8000 mB. size takes
        // rail and plot counts, and radius takes one number.
        add("gui.servus_shuttles.field_head.water", "Water %s / %s mB");
        add("gui.servus_shuttles.field_head.size", "%s rails, %s plots");
        add("gui.servus_shuttles.field_head.radius", "Radius %s");
        add("gui.servus_shuttles.field_head.tab.field", "Field");
        add("gui.servus_shuttles.field_head.tab.water", "Water");
        add("gui.servus_shuttles.field_head.tab.upgrades", "Upgrades");
        add("gui.servus_shuttles.field_head.tab.fertilizer", "Fertilizer");
        add("gui.servus_shuttles.field_head.tab.stock", "Stock");
        // Each amount setting has a label, a hint and a tooltip under the same key stem. The hint
        // strings tell the player what 0 means; they are display text only and have no effect on
        // how 0 is handled.
        add("gui.servus_shuttles.field_head.amount.harvest_limit", "Stop harvesting at");
        add("gui.servus_shuttles.field_head.amount.harvest_limit.hint", "0 = no limit");
        add("gui.servus_shuttles.field_head.amount.harvest_limit.tooltip",
                "Ripe crops wait on the field while the warehouse holds this many of the produce");
        add("gui.servus_shuttles.field_head.amount.fertilize_below", "Fertilize below");
        add("gui.servus_shuttles.field_head.amount.fertilize_below.hint", "0 = always");
        add("gui.servus_shuttles.field_head.amount.fertilize_below.tooltip",
                "Spreaders come only while the warehouse holds fewer of the produce");
        add("gui.servus_shuttles.field_head.amount.reserve", "Keep fertilizer in stock");
        add("gui.servus_shuttles.field_head.amount.reserve.tooltip",
                "Supply runs never take the warehouse stock at or below this");
        add("gui.servus_shuttles.field_head.amount.reserve.hint", "0 = the field may use it all");
        add("gui.servus_shuttles.field_head.amount.anti_corrosion_reserve", "Keep anti-corrosion in stock");
        add("gui.servus_shuttles.field_head.amount.anti_corrosion_reserve.tooltip",
                "Supply runs never take the warehouse stock of the anti-corrosion item at or below this");
        add("gui.servus_shuttles.field_head.amount.anti_corrosion_reserve.hint", "0 = the field may use it all");
        // The stock table texts: four column names, each with a .none text, and row names, some
        // with a .tooltip text. None of these take arguments.
        add("gui.servus_shuttles.field_head.stock.column.produce", "Produce");
        add("gui.servus_shuttles.field_head.stock.column.seeds", "Seeds");
        add("gui.servus_shuttles.field_head.stock.column.seeds.none", "No crop: harvest only");
        add("gui.servus_shuttles.field_head.stock.column.fertilizer", "Fertilizer");
        add("gui.servus_shuttles.field_head.stock.column.fertilizer.none", "No fertilizer chosen");
        add("gui.servus_shuttles.field_head.stock.column.anti_corrosion", "Anti-corrosion");
        add("gui.servus_shuttles.field_head.stock.column.anti_corrosion.none", "Anti-corrosion off: the copper ages");
        add("gui.servus_shuttles.field_head.stock.row.warehouse", "Warehouse");
        add("gui.servus_shuttles.field_head.stock.row.warehouse.tooltip", "What the warehouse of this field holds");
        add("gui.servus_shuttles.field_head.stock.row.head", "Field Head");
        add("gui.servus_shuttles.field_head.stock.row.head.tooltip",
                "What the head holds for its field shuttles, out of its level; supply runs refill it from the warehouse");
        add("gui.servus_shuttles.field_head.stock.row.keep", "Keep at least");
        add("gui.servus_shuttles.field_head.stock.row.keep.tooltip",
                "Supply runs never take the warehouse stock at or below these");
        add("gui.servus_shuttles.field_head.stock.row.harvest_limit", "Harvest up to");
        add("gui.servus_shuttles.field_head.stock.row.fertilize_below", "Fertilize below");
        // in_warehouse takes an item and a count, so Wheat and 120 read Wheat in the warehouse:
        // 120.
        add("gui.servus_shuttles.field_head.stock.in_warehouse", "%s in the warehouse: %s");
        add("gui.servus_shuttles.field_head.stock.no_warehouse", "No counts: the field is not on a warehouse");
        // A fixed hint for the number fields: the text tells the player that a typed value is
        // taken on Enter or when focus moves away.
        add("gui.servus_shuttles.field_head.amount.typing", "Type a number, then press Enter or click elsewhere");
        add("gui.servus_shuttles.field_head.fertilizer_picker", "Fertilizer");
        add("gui.servus_shuttles.field_head.anti_corrosion_picker", "Anti-corrosion");
        add("gui.servus_shuttles.field_head.anti_corrosion_none", "Off: the copper ages");
        add("gui.servus_shuttles.field_head.anti_corrosion_no_stock",
                "None in the warehouse: supply runs bring it from there");
        add("gui.servus_shuttles.field_head.fertilizer_none", "Off");
        add("gui.servus_shuttles.field_head.fertilizer_no_stock",
                "None in the warehouse: supply runs bring it from there");
        // Each fertilize mode name appears twice, once as a label and once as the same key with
        // .tooltip added.
        add("gui.servus_shuttles.field_head.fertilize_mode.off", "Off");
        add("gui.servus_shuttles.field_head.fertilize_mode.off.tooltip", "No fertilizing");
        add("gui.servus_shuttles.field_head.fertilize_mode.after_planting", "After planting");
        add("gui.servus_shuttles.field_head.fertilize_mode.after_planting.tooltip", "Every new planting gets one round of doses");
        add("gui.servus_shuttles.field_head.fertilize_mode.until_ripe", "Until ripe");
        add("gui.servus_shuttles.field_head.fertilize_mode.until_ripe.tooltip", "Unripe crops get doses while the ripe share is below the threshold");
        // %% is the escape for a literal percent sign, so this takes one argument: 40 renders
        // Fertilize below 40%.
        add("gui.servus_shuttles.field_head.fertilize_at", "Fertilize below %s%%");
        add("gui.servus_shuttles.field_head.fertilize.off", "Fertilizing is off");
        add("gui.servus_shuttles.field_head.fertilize.not_linked", "Rails not linked to a warehouse with a controller");
        add("gui.servus_shuttles.field_head.fertilize.no_spreader", "No Spreader shuttle in a garage");
        add("gui.servus_shuttles.field_head.fertilize.no_way", "No Spreader gets here without a lift");
        add("gui.servus_shuttles.field_head.fertilize.working", "Spreader at work");
        add("gui.servus_shuttles.field_head.fertilize.working_named", "%s is spreading fertilizer");
        add("gui.servus_shuttles.field_head.fertilize.no_stock", "No fertilizer in stock");
        add("gui.servus_shuttles.field_head.fertilize.below_reserve", "Stock at or below the reserve");
        add("gui.servus_shuttles.field_head.fertilize.no_supply_shuttle", "No shuttle without a tool can bring supplies");
        add("gui.servus_shuttles.field_head.fertilize.supply_coming", "Buffer empty, a supply run is on its way");
        add("gui.servus_shuttles.field_head.fertilize.waiting", "Waiting for plots to fertilize");
        // Takes three arguments: count, item and threshold. 50, Wheat and 64 read Not needed: 50
        // Wheat in stock, fertilizes below 64.
        add("gui.servus_shuttles.field_head.fertilize.not_needed", "Not needed: %s %s in stock, fertilizes below %s");
        add("gui.servus_shuttles.field_head.fertilize.not_needed_paused", "Not needed while harvesting is paused");
        add("gui.servus_shuttles.field_head.produce_stock", "%s in stock: %s");
        add("gui.servus_shuttles.field_head.produce_unknown", "Produce learned at the first harvest");
        add("gui.servus_shuttles.field_head.range_slot", "Radius %s: Range Upgrades widen the field");
        add("gui.servus_shuttles.field_head.ripe", "Ripe %s/%s");
        // Takes four arguments and contains two escaped percent signs: 6, 10, 60 and 80 render 6
        // of 10 planted ripe (60%), harvest at 80%. The share is passed in rather than worked out
        // from the first two numbers, so the caller has to keep all three consistent.
        add("gui.servus_shuttles.field_head.ripe_tooltip", "%s of %s planted ripe (%s%%), harvest at %s%%");
        add("gui.servus_shuttles.field_head.harvest_at", "Harvest at %s%%");
        add("gui.servus_shuttles.field_head.water_rate", "Uses %s mB per minute");
        // aging_in takes one duration in front of of watering. aging_held takes a duration and
        // then what holds the step.
        add("gui.servus_shuttles.field_head.aging_in", "Next stage in %s of watering");
        add("gui.servus_shuttles.field_head.aging_held", "Next step in %s, held by %s");
        add("gui.servus_shuttles.field_head.ripe_slider", "Click or drag the bar to set the harvest threshold");
        add("gui.servus_shuttles.field_head.buffer.off", "off");
        // seeds and fertilizer take a current and a maximum value. anti_corrosion takes three
        // arguments because its label is also an argument: an item name first, then the two
        // values.
        add("gui.servus_shuttles.field_head.buffer.seeds", "Seeds: %s / %s");
        add("gui.servus_shuttles.field_head.buffer.fertilizer", "Fertilizer: %s / %s");
        add("gui.servus_shuttles.field_head.buffer.anti_corrosion", "%s: %s / %s");
        add("gui.servus_shuttles.field_head.buffer.anti_corrosion_tooltip", "One holds the copper stage for one aging step");
        add("gui.servus_shuttles.field_head.buffer.filled_by", "Brought by shuttles without a tool; no hand filling");
        // Takes a stage name and a percentage, so Exposed and 35 read Exposed, next stage 35%.
        add("gui.servus_shuttles.field_head.corrosion", "%s, next stage %s%%");
        add("gui.servus_shuttles.field_head.corroded", "Rails corroded, no watering");
        // These are the five copper stage names, in order from Copper to Corroded. They are plain
        // nouns, so they can fill the first argument of the corrosion line above.
        add("gui.servus_shuttles.field_head.stage.copper", "Copper");
        add("gui.servus_shuttles.field_head.stage.exposed", "Exposed");
        add("gui.servus_shuttles.field_head.stage.weathered", "Weathered");
        add("gui.servus_shuttles.field_head.stage.oxidized", "Oxidized");
        add("gui.servus_shuttles.field_head.stage.corroded", "Corroded");
        // Takes two numbers, the rail count and the durability needed, so 40 and 40 read The field
        // has 40 rails: the axe needs 40 durability.
        add("message.servus_shuttles.farm_rail.axe_worn", "The field has %s rails: the axe needs %s durability");
        add("message.servus_shuttles.farm_rail.too_large", "This field is too large to scrape");
        // These keys follow the tag.item.<namespace>.<path> form used to give item tags readable
        // names, here for the servus_shuttles:anti_corrosion and servus_shuttles:fertilizer tags.
        add("tag.item.servus_shuttles.anti_corrosion", "Anti-corrosion");
        add("tag.item.servus_shuttles.fertilizer", "Fertilizer");
        add("gui.servus_shuttles.field_head.dry", "Dry: needs water");
        add("gui.servus_shuttles.field_head.work.not_linked", "Rails not linked to a warehouse");
        add("gui.servus_shuttles.field_head.work.no_controller", "Warehouse has no controller");
        add("gui.servus_shuttles.field_head.work.no_crop", "Set a crop or harvest only");
        add("gui.servus_shuttles.field_head.work.no_harvester", "No Harvester shuttle in a garage");
        add("gui.servus_shuttles.field_head.work.no_way", "No harvester gets here without a lift");
        // A module tooltip placed among the field head work lines. Where an entry sits in this
        // method changes nothing; only its key matters.
        add("tooltip.servus_shuttles.module.wide", "Too wide for lifts: stays on its floor");
        add("gui.servus_shuttles.field_head.work.working", "Harvester at work");
        add("gui.servus_shuttles.field_head.work.working_named", "%s is working the field");
        add("gui.servus_shuttles.field_head.work.harvest_due", "Harvest due, harvester coming");
        add("gui.servus_shuttles.field_head.work.waiting_ripe", "Waiting for ripe crops");
        add("gui.servus_shuttles.field_head.work.dry", "Dry: no planting without water");
        add("gui.servus_shuttles.field_head.work.ready", "Work ready, harvester coming");
        add("gui.servus_shuttles.field_head.work.no_seeds", "No seeds in the buffer or the warehouse");
        add("gui.servus_shuttles.field_head.work.seeds_coming", "Waiting for a supply run with seeds");
        add("gui.servus_shuttles.field_head.work.no_supply_shuttle", "No shuttle without a tool can bring seeds");
        add("gui.servus_shuttles.field_head.work.growing", "Growing");
        add("gui.servus_shuttles.field_head.work.no_plots", "No plot to till or plant");
        // Takes three arguments: two amounts and then an item, so 64, 64 and Wheat read Harvest
        // paused: 64 / 64 Wheat.
        add("gui.servus_shuttles.field_head.work.harvest_paused", "Harvest paused: %s / %s %s");
        add("gui.servus_shuttles.field_head.status.no_field", "No farm rail beside the head");
        add("gui.servus_shuttles.field_head.status.too_large", "The field is too large");
        add("gui.servus_shuttles.field_head.status.other_head", "This field has another head");
        add("gui.servus_shuttles.field_head.status.serving", "Serving");
        // A container title key with the same text as the block name. The two keys stay separate
        // entries, so changing one does not change the other.
        add("container.servus_shuttles.shuttle_workshop", "Shuttle Workshop");
        add("gui.servus_shuttles.workshop.hint", "Put a shuttle in");
        // The Mk prefix is literal and sits directly before the argument, so 2 and 18 render Mk2,
        // 18 stacks. The next key uses the same Mk%s form for the following tier.
        add("gui.servus_shuttles.workshop.tier", "Mk%s, %s stacks");
        add("gui.servus_shuttles.workshop.speed", "Speed %s/%s");
        add("gui.servus_shuttles.workshop.handling", "Handling %s/%s");
        add("gui.servus_shuttles.workshop.tool", "Tool: %s");
        add("gui.servus_shuttles.workshop.no_tool", "none");
        add("gui.servus_shuttles.workshop.supplies", "Supplies");
        add("gui.servus_shuttles.workshop.next", "Mk%s needs");
        add("gui.servus_shuttles.workshop.top_tier", "Top tier");
        add("gui.servus_shuttles.workshop.build_now", "Build now");
        add("gui.servus_shuttles.workshop.by_hand", "Build by hand");
        add("gui.servus_shuttles.workshop.cancel", "Cancel");
        // Takes two numbers, the current step and the step count, so 2 and 3 read Step 2 of 3. The
        // three step texts after it take no arguments.
        add("gui.servus_shuttles.workshop.step", "Step %s of %s");
        add("gui.servus_shuttles.workshop.step.bolts", "Tighten the glowing bolt");
        add("gui.servus_shuttles.workshop.step.wires", "Wire each contact to its colour");
        add("gui.servus_shuttles.workshop.step.weld", "Weld along the seam");
        add("gui.servus_shuttles.workshop.name", "Name plate");
        add("gui.servus_shuttles.workshop.name_hint", "Name it, or leave it empty");
        add("gui.servus_shuttles.workshop.engrave", "Engrave");
        add("gui.servus_shuttles.workshop.plate", "Plate: %s");
        // Takes two arguments, the first before the parentheses and the second inside them.
        add("item.servus_shuttles.shuttle.named", "%s (%s)");
        // label takes the bare number after a literal #, so 7 reads Shuttle #7. label.named puts a
        // name first and the number second: Rover and 7 read Rover (#7).
        add("shuttle.servus_shuttles.label", "Shuttle #%s");
        add("shuttle.servus_shuttles.label.named", "%s (#%s)");
        add("tooltip.servus_shuttles.shuttle.plain", "No upgrades");
        add("tooltip.servus_shuttles.shuttle.tool", "Tool: %s");
        add("tooltip.servus_shuttles.shuttle.speed", "Speed upgrades: %s");
        add("tooltip.servus_shuttles.shuttle.handling", "Handling upgrades: %s");
        add("tooltip.servus_shuttles.module.tool", "Tool module for a shuttle");
        add("tooltip.servus_shuttles.module.harvester", "Harvests, tills and plants fields; field work only");
        add("tooltip.servus_shuttles.module.spreader", "Spreads fertilizer on growing crops; field work only");
        add("tooltip.servus_shuttles.module.tanker", "Carries fluids between Fluid Gantries; tanker runs only");
        add(ServusShuttlesItems.ZONE_LABEL.get(), "Zone Label");

        // Takes three arguments, so 4, Stick and Planks read 4 Stick from Planks.
        add("gui.servus_shuttles.production.pattern_recipe", "%s %s from %s");
        add("message.servus_shuttles.pattern_storage.count", "%s of %s patterns");
        add("gui.servus_shuttles.production.tab.patterns", "Patterns");
        add("gui.servus_shuttles.production.patterns_capacity", "Patterns: %s of %s");
        add("gui.servus_shuttles.production.new_pattern", "+ New pattern");
        add("gui.servus_shuttles.production.new_pattern_hint", "Make a pattern from a crafting recipe");
        add("gui.servus_shuttles.production.no_patterns", "No patterns yet");
        add("gui.servus_shuttles.production.no_pattern_storage", "No Pattern Storage on this data line");
        // Takes two arguments: a position and a place value.
        add("gui.servus_shuttles.production.pattern_storage_at", "Pattern Storage at %s, place %s");
        add("gui.servus_shuttles.production.pattern_edit_hint", "Click to edit or delete");
        add("gui.servus_shuttles.production.new_pattern_title", "New pattern");
        add("gui.servus_shuttles.production.edit_pattern", "Edit pattern");
        // Each pattern_message key is a fixed sentence without arguments, one for each outcome the
        // pattern editor can report.
        add("gui.servus_shuttles.production.pattern_message.empty", "Put the recipe into the grid first");
        add("gui.servus_shuttles.production.pattern_message.no_match", "The grid matches no crafting recipe");
        add("gui.servus_shuttles.production.pattern_message.duplicate", "This data line already has that pattern");
        add("gui.servus_shuttles.production.pattern_message.no_storage", "No Pattern Storage on this data line");
        add("gui.servus_shuttles.production.pattern_message.full", "The Pattern Storage of this data line is full");

        // The zone label messages: stamped takes a zone name, while unnamed and cleared are fixed.
        add("message.servus_shuttles.zone_label.unnamed", "Give the label a name first: right click the air with it");
        add("message.servus_shuttles.zone_label.stamped", "Zone: %s");
        add("message.servus_shuttles.zone_label.cleared", "Zone cleared");
        add("gui.servus_shuttles.search", "Search");
        add("gui.servus_shuttles.stored", "Stored: %s");
        add("gui.servus_shuttles.terminal.no_warehouse", "No warehouse on this data line");
        add("gui.servus_shuttles.terminal.no_controller", "Its rails reach no Warehouse Controller");
        add("gui.servus_shuttles.terminal.multiple_controllers", "Its rails reach more than one Warehouse Controller");
        add("gui.servus_shuttles.terminal.requests", "Requests");
        add("gui.servus_shuttles.terminal.crafting", "Crafting");
        add("gui.servus_shuttles.terminal.craft_button_hint", "Craft: order a crafting recipe from the Crafting CPU");
        add("gui.servus_shuttles.terminal.order_save", "Save as pattern");
        add("gui.servus_shuttles.terminal.order_next", "Next");
        add("gui.servus_shuttles.terminal.order_clear", "Clear");
        add("gui.servus_shuttles.terminal.back", "Back");
        add("gui.servus_shuttles.terminal.order_needs", "Needs a Crafting CPU and a Crafting Station on the data line");
        // Takes two counts, stock first and crafted second, so 8 and 24 read 8 from stock, 24
        // crafted.
        add("gui.servus_shuttles.terminal.request_split", "%s from stock, %s crafted");
        add("gui.servus_shuttles.terminal.input_tag", "Input: items put here are stored in the warehouse");
        add("gui.servus_shuttles.terminal.input_locked",
                "Input is closed while another site is shown: items put here would stay at this site");
        add("gui.servus_shuttles.terminal.output_tag", "Output: deliveries and crafted requests land here");
        add("gui.servus_shuttles.terminal.output", "Output");
        add("gui.servus_shuttles.terminal.amount", "Amount");
        add("gui.servus_shuttles.terminal.plus_stack", "+Stack");
        add("gui.servus_shuttles.terminal.request", "Request");
        add("gui.servus_shuttles.terminal.cancel", "Cancel");
        add("gui.servus_shuttles.terminal.click_hint", "Click for one, shift click for a stack, right click for an amount");
        add("gui.servus_shuttles.terminal.cancel_hint", "Middle click or Ctrl click to cancel this request");
        // Takes two counts, delivered first and then the requested total, so 10 and 64 read
        // Request: 10 of 64 delivered.
        add("gui.servus_shuttles.terminal.request_line", "Request: %s of %s delivered");
        // Each setting key takes the text of the current value as its argument. The value names
        // sit under the setting key with one more segment, so Sort by: %s filled with the name
        // entry reads Sort by: Name.
        add("gui.servus_shuttles.terminal.setting.sort", "Sort by: %s");
        add("gui.servus_shuttles.terminal.setting.sort.name", "Name");
        add("gui.servus_shuttles.terminal.setting.sort.amount", "Amount");
        add("gui.servus_shuttles.terminal.setting.sort.mod", "Mod");
        add("gui.servus_shuttles.terminal.setting.direction", "Order: %s");
        add("gui.servus_shuttles.terminal.setting.direction.ascending", "Ascending");
        add("gui.servus_shuttles.terminal.setting.direction.descending", "Descending");
        add("gui.servus_shuttles.terminal.setting.view", "View: %s");
        add("gui.servus_shuttles.terminal.setting.view.all", "All");
        add("gui.servus_shuttles.terminal.setting.view.stock", "Stock");
        add("gui.servus_shuttles.terminal.setting.view.craftable", "Craftable");
        add("gui.servus_shuttles.terminal.setting.search", "Search: %s");
        add("gui.servus_shuttles.terminal.setting.search.normal", "Normal");
        add("gui.servus_shuttles.terminal.setting.search.jei_synced", "JEI synced");
        add("gui.servus_shuttles.terminal.setting.search.jei_two_way", "JEI two way");
        add("gui.servus_shuttles.terminal.setting.height", "Height: %s");
        add("gui.servus_shuttles.terminal.setting.height.small", "Small");
        add("gui.servus_shuttles.terminal.setting.height.medium", "Medium");
        add("gui.servus_shuttles.terminal.setting.height.tall", "Tall");
        add("gui.servus_shuttles.terminal.setting.height.auto", "Auto");
        add("gui.servus_shuttles.terminal.no_requests", "No open requests");
        // The request states are lowercase fragments. missing is the only one with an argument, a
        // count placed before the word.
        add("gui.servus_shuttles.terminal.state.sending", "sending");
        add("gui.servus_shuttles.terminal.state.picking", "picking");
        add("gui.servus_shuttles.terminal.state.waiting_room", "waiting for room");
        add("gui.servus_shuttles.terminal.state.producing", "producing");
        add("gui.servus_shuttles.terminal.rule", "Rule");
        add("gui.servus_shuttles.terminal.rule_min", "Min");
        add("gui.servus_shuttles.terminal.rule_max", "Max");
        add("gui.servus_shuttles.terminal.rule_save", "Save");
        add("gui.servus_shuttles.terminal.rule_remove", "Remove rule");
        // Takes three arguments: a minimum, a maximum and then a state fragment such as one of the
        // rule_state texts, so 64, 256 and ok read Rule: keep 64 to 256, ok.
        add("gui.servus_shuttles.terminal.rule_line", "Rule: keep %s to %s, %s");
        add("gui.servus_shuttles.terminal.rule_state.ok", "ok");
        add("gui.servus_shuttles.terminal.rule_state.ordering", "ordering");
        add("gui.servus_shuttles.terminal.rule_state.no_producer", "no producer");
        add("gui.servus_shuttles.terminal.rule_state.no_cpu", "no CPU");
        add("gui.servus_shuttles.terminal.state.missing", "%s missing");
        add("gui.servus_shuttles.terminal.state.waking", "waking the other site");
        add("gui.servus_shuttles.terminal.state.no_power", "waiting for power");
        add("gui.servus_shuttles.terminal.no_power", "No power: requests wait until the warehouse has FE");
        add("gui.servus_shuttles.terminal.this_site", "This site");
        add("gui.servus_shuttles.terminal.site_tooltip",
                "Click for the next site, right click for the previous one. Items requested from another site arrive in this site's storage");
        // Each view line takes the site name as its only argument, placed at the start of the
        // text.
        add("gui.servus_shuttles.terminal.view.online", "%s: requests arrive in this site's storage");
        add("gui.servus_shuttles.terminal.view.sleeping", "%s sleeps: last known stock, a request wakes it");
        add("gui.servus_shuttles.terminal.view.unreachable", "%s sleeps and cannot wake: last known stock");
        add("gui.servus_shuttles.terminal.view.no_power", "%s has no power for wireless");
        // The terminal message texts are fixed sentences without arguments. Several of them match
        // the text of other keys, but each key is its own entry.
        add("gui.servus_shuttles.terminal.message.no_team", "This site has no owner");
        add("gui.servus_shuttles.terminal.message.no_site", "That site is gone or cannot trade");
        add("gui.servus_shuttles.terminal.message.no_wireless_here", "This site cannot trade: insert a Wireless Upgrade");
        add("gui.servus_shuttles.terminal.message.no_wireless_there", "That site cannot trade: its controller has no Wireless Upgrade");
        add("gui.servus_shuttles.terminal.message.no_power_here", "This site has no power for wireless");
        add("gui.servus_shuttles.terminal.message.no_power_there", "That site has no power for wireless");
        add("gui.servus_shuttles.terminal.message.no_packing_here", "This site has no Packing Station");
        add("gui.servus_shuttles.terminal.message.no_packing_there", "That site has no Packing Station");
        add("gui.servus_shuttles.terminal.message.site_asleep", "That site sleeps and cannot wake without enough Anchor Upgrades");
        add("gui.servus_shuttles.controller.sites", "Other sites");
        add("gui.servus_shuttles.controller.sites.none", "No other sites");
        // The three site states take no arguments and describe whether a site is online, sleeping
        // but able to wake, or sleeping and unable to wake.
        add("gui.servus_shuttles.site.state.online", "Online");
        add("gui.servus_shuttles.site.state.sleeping", "Sleeping, wakes for a transfer");
        add("gui.servus_shuttles.site.state.unreachable", "Sleeping, cannot wake");
        add("gui.servus_shuttles.terminal.message.offline", "No warehouse on this data line");
        add("gui.servus_shuttles.terminal.message.needs_shuttle", "No shuttle available");
        add("gui.servus_shuttles.terminal.message.no_rail", "The Packing Station has no rail for shuttle deliveries");
        add("gui.servus_shuttles.terminal.message.no_packing_station", "No Packing Station of the warehouse on this data line");
        add("gui.servus_shuttles.terminal.message.input_no_packing_station",
                "No Packing Station on this data line");
        add("gui.servus_shuttles.terminal.message.out_of_stock", "Nothing of that in stock");
        add("gui.servus_shuttles.terminal.message.output_full", "Output row full, take your items");
        add("gui.servus_shuttles.terminal.message.missing", "Raw materials are missing");
        add("gui.servus_shuttles.terminal.message.no_cpu", "No Crafting CPU on this data line");
        add("gui.servus_shuttles.terminal.message.no_producer", "Nothing on this data line makes that");
        add("gui.servus_shuttles.terminal.message.no_station", "No Crafting Station on this data line");
        add("gui.servus_shuttles.terminal.message.no_match", "The grid matches no recipe");
        add("gui.servus_shuttles.terminal.message.pattern_no_storage", "Not saved: no Pattern Storage on this data line");
        add("gui.servus_shuttles.terminal.message.pattern_full", "Not saved: the Pattern Storage is full");
        add("gui.servus_shuttles.terminal.message.pattern_duplicate", "Not saved: this data line already has that pattern");
        add("gui.servus_shuttles.terminal.filter.all", "All");
        add("gui.servus_shuttles.terminal.filter.stock", "Stock");
        add("gui.servus_shuttles.terminal.filter.craftable", "Craftable");
        add("gui.servus_shuttles.terminal.loading", "Loading...");

        add("gui.servus_shuttles.terminal.craft_cell", "Craft");
        add("gui.servus_shuttles.terminal.craft_title", "Craft %s");
        add("gui.servus_shuttles.terminal.craft_start", "Start");
        add("gui.servus_shuttles.terminal.craft_wait", "Calculating...");
        add("gui.servus_shuttles.terminal.craft_from_stock", "From stock");
        add("gui.servus_shuttles.terminal.craft_to_craft", "To craft");
        add("gui.servus_shuttles.terminal.craft_missing", "Missing");
        add("gui.servus_shuttles.terminal.craft_ready", "Ready to craft");
        // The plus sign is literal, so 5 renders +5 more.
        add("gui.servus_shuttles.terminal.craft_more", "+%s more");
        add("gui.servus_shuttles.terminal.craft_hint", "Click to craft");
        add("gui.servus_shuttles.terminal.craftable_hint", "Ctrl click or middle click to craft more");
        // A fixed item tooltip without arguments, written as one literal split over two source
        // lines.
        add("tooltip.servus_shuttles.packing_station",
                "Packs items from the warehouse into packets for the data line and for other sites, and unpacks arriving items for storage");

        add("gui.servus_shuttles.packing_station.to_storage", "To storage");
        add("gui.servus_shuttles.packing_station.to_network", "To network");
        add("gui.servus_shuttles.packing_station.to_storage.tooltip",
                "Items that arrived over the data line and wait to be put away into the warehouse");
        add("gui.servus_shuttles.packing_station.to_network.tooltip",
                "Items picked from the warehouse that wait to be sent over the data line");
        add("gui.servus_shuttles.production.data_line", "Data line");
        add("gui.servus_shuttles.production.line_idle", "No duct carried items in the last second");
        // Takes three arguments: the duct, then a current rate and a maximum rate per second.
        add("gui.servus_shuttles.production.busiest_duct", "Busiest duct: %s, %s of %s items/s");
        // use only joins two texts with a comma. Each of the to_network and to_storage lines takes
        // a current rate and a maximum, and their _busy forms add a fixed (busy) after the same
        // arguments.
        add("gui.servus_shuttles.production.packing.use", "%s, %s");
        add("gui.servus_shuttles.production.packing.to_network", "to network %s of %s/s");
        add("gui.servus_shuttles.production.packing.to_network_busy", "to network %s of %s/s (busy)");
        add("gui.servus_shuttles.production.packing.to_storage", "to storage %s of %s/s");
        add("gui.servus_shuttles.production.packing.to_storage_busy", "to storage %s of %s/s (busy)");
        add("gui.servus_shuttles.packing_station.upgrades", "Upgrades");
        add("gui.servus_shuttles.elevator.upgrades", "Speed Upgrades");
        // The two literals join into one tooltip, and the space after mark. keeps the sentences
        // apart.
        add("gui.servus_shuttles.elevator.upgrades.tooltip",
                "Each Speed Upgrade makes the lift car of this shaft faster and quicker off the mark. "
                        + "The lowest segment keeps them.");
        add("gui.servus_shuttles.packing_station.upgrades.tooltip",
                "Speed Upgrades multiply how many items per second the station converts in each direction");
        // The unit is literal text, so 8 reads 8/s.
        add("gui.servus_shuttles.packing_station.rate", "%s/s");
        // sending takes two arguments, something sent and where it goes. The receiver and
        // no_power_there lines take one argument, a site name, while the _here and idle lines are
        // fixed.
        add("gui.servus_shuttles.packing_station.status.sending", "Sending %s to %s");
        add("gui.servus_shuttles.packing_station.status.no_rail", "No rail: place it beside a warehouse rail");
        add("gui.servus_shuttles.packing_station.status.no_data_line", "No data line touches this station");
        add("gui.servus_shuttles.packing_station.status.wireless_only", "No data line: serves wireless transfers only");
        add("gui.servus_shuttles.packing_station.status.receiver_full", "%s has no room in To storage");
        add("gui.servus_shuttles.packing_station.status.receiver_asleep", "Waiting for %s to load");
        add("gui.servus_shuttles.packing_station.status.no_power_there", "%s has no power for wireless");
        add("gui.servus_shuttles.packing_station.status.no_power_here", "This site has no power for wireless");
        add("gui.servus_shuttles.packing_station.status.no_wireless_here", "This site cannot trade: no Wireless Upgrade");
        add("gui.servus_shuttles.packing_station.status.no_wireless_there", "%s cannot trade: no Wireless Upgrade");
        add("gui.servus_shuttles.packing_station.status.to_storage_full", "To storage is full, waiting for put-away");
        add("gui.servus_shuttles.packing_station.status.waiting_shuttle", "Waiting for a shuttle with %s");
        add("gui.servus_shuttles.packing_station.status.idle", "Idle");
        // Takes two arguments: the item first, then the place named after no room in.
        // no_room_general, no_storage and no_shuttle take only the item.
        add("gui.servus_shuttles.station.blocked.no_room", "%s: no room in %s or in general storage");
        add("gui.servus_shuttles.station.blocked.no_room_general", "%s: no room in general storage");
        add("gui.servus_shuttles.station.blocked.no_storage", "%s: no storage to go to");
        add("gui.servus_shuttles.station.blocked.no_shuttle", "%s: no shuttle available");
        add("gui.servus_shuttles.zone_label.title", "Zone Label");
        add("gui.servus_shuttles.zone_label.name", "Zone name");
        add("gui.servus_shuttles.zone_label.name_hint", "zone name");
        add("gui.servus_shuttles.zone_label.items", "Items this zone takes");
        add("gui.servus_shuttles.zone_label.tags", "Tags");
        // The c:ores sample is part of the text, not an argument, and the hint asks for commas
        // between tags.
        add("gui.servus_shuttles.zone_label.tags_hint", "tags, comma separated, for example c:ores");

        // Adds the remaining entries to the same table. The base class rejects a key it already
        // holds, so no key in the helper may repeat a key added above.
        fluidGantry();
    }

    /**
     * Adds the Fluid Gantry's name, its placement messages and tooltips, its GUI texts and the
     * potato.* messages. It runs inside addTranslations, so these entries are saved together with
     * the rest.
     */
    private void fluidGantry() {
        add(ServusShuttlesBlocks.FLUID_GANTRY.get(), "Fluid Gantry");
        add("message.servus_shuttles.fluid_gantry.needs_rail", "The Fluid Gantry goes on a Warehouse Rail");
        // Each placement message is a fixed sentence without arguments, one for each reason the
        // gantry can fail to be placed.
        add("message.servus_shuttles.fluid_gantry.needs_straight_rail",
                "The Fluid Gantry needs a straight rail: no curve, crossing or dock across it");
        add("message.servus_shuttles.fluid_gantry.no_room",
                "No room: the gantry needs both sides of the rail and the space above, two blocks tall");
        add("message.servus_shuttles.fluid_gantry.no_footing", "Both legs of the gantry need solid ground");
        add("message.servus_shuttles.fluid_gantry.no_rail_room", "No room for the gantry's rail: the space on top of the block is taken");
        // These two warehouse controller tooltips sit in this method: site takes the site name,
        // and energy takes an amount placed before FE stored.
        add("tooltip.servus_shuttles.warehouse_controller.site", "Site: %s");
        add("tooltip.servus_shuttles.warehouse_controller.energy", "%s FE stored");
        // The numeric suffixes 0 and 1 name the two tanks, read in the text as Left and Right. The
        // GUI keys further down use the same suffixes.
        add("tooltip.servus_shuttles.fluid_gantry.tank_0", "Left tank: %s");
        add("tooltip.servus_shuttles.fluid_gantry.tank_1", "Right tank: %s");
        // Takes a fluid and an amount in that order, so Water and 4000 read Water, 4000 mB. empty
        // is the fixed text for a tank that holds nothing.
        add("tooltip.servus_shuttles.fluid_gantry.amount", "%s, %s mB");
        add("tooltip.servus_shuttles.fluid_gantry.empty", "empty");
        add("tooltip.servus_shuttles.fluid_gantry.mode", "Mode: %s");
        add("gui.servus_shuttles.fluid_gantry.mode.storage", "Storage");
        add("gui.servus_shuttles.fluid_gantry.mode.import", "Import");
        add("gui.servus_shuttles.fluid_gantry.mode.export", "Export");
        // mode_button takes a mode name, such as one of the three mode texts above, so Import
        // reads Mode: Import.
        add("gui.servus_shuttles.fluid_gantry.mode_button", "Mode: %s");
        add("gui.servus_shuttles.fluid_gantry.mode_button.tooltip",
                "Storage keeps fluid stock for the warehouse; Import and Export are docks for pipes. Click to switch.");
        add("gui.servus_shuttles.fluid_gantry.tank_0", "Left");
        add("gui.servus_shuttles.fluid_gantry.tank_1", "Right");
        add("gui.servus_shuttles.fluid_gantry.lock_picker", "Lock this tank to");
        add("gui.servus_shuttles.fluid_gantry.lock_any", "Any fluid");
        add("gui.servus_shuttles.fluid_gantry.lock_content", "Lock to content");
        add("gui.servus_shuttles.fluid_gantry.upgrades", "Capacity Upgrades");
        add("gui.servus_shuttles.fluid_gantry.upgrades.tooltip",
                "Each Capacity Upgrade makes both tanks bigger. One comes out only while the tanks would still fit without it.");
        add("gui.servus_shuttles.fluid_gantry.state.storage",
                "Storage: fluid stock of the warehouse, no pipes reach the tanks");
        add("gui.servus_shuttles.fluid_gantry.state.import", "Import: pipes fill the tanks and get nothing back");
        add("gui.servus_shuttles.fluid_gantry.state.export", "Export: pipes drain the tanks and put nothing in");
        // Takes three arguments: the tank side, the fluid it holds and the fluid it is locked to,
        // so Left, Water and Lava read Left tank holds Water but is locked to Lava: it takes no
        // more.
        add("gui.servus_shuttles.fluid_gantry.state.mismatch", "%s tank holds %s but is locked to %s: it takes no more");
        add("gui.servus_shuttles.fluid_gantry.state.upgrade_refused", "This upgrade cannot come out: the content would no longer fit");
        // no_room and missing each take one fluid name. upgrade_refused and the three mode states
        // are fixed.
        add("gui.servus_shuttles.fluid_gantry.state.no_room", "No Storage tank has room for %s: it waits here");
        add("gui.servus_shuttles.fluid_gantry.state.missing", "No Storage tank holds %s: the kept tank is not restocked");
        // The unit is a literal B, so 16 reads Keep: 16 B.
        add("gui.servus_shuttles.fluid_gantry.keep", "Keep: %s B");
        add("gui.servus_shuttles.fluid_gantry.keep.tooltip",
                "Tanker shuttles fill this tank from Storage gantries up to the keep level. Steps of 1 B and 10 B.");
        add("gui.servus_shuttles.fluid_gantry.keep.needs_lock", "Lock this tank to a fluid to keep a level in it.");
        add("gui.servus_shuttles.fluid_gantry.state.no_tanker", "No Tanker shuttle reaches this gantry: the fluid waits here");
        // The potato.* messages: rack_zone takes a zone name, and rack_no_zone is its fixed
        // alternative.
        add("message.servus_shuttles.potato.rack_zone", "Rack section, zone: %s");
        add("message.servus_shuttles.potato.rack_no_zone", "Rack section, no zone");
        // Both slot lines take three arguments, a bay count, then used and total slots. The _full
        // form adds a fixed full.
        add("message.servus_shuttles.potato.rack_slots", "%s bays: %s / %s slots used");
        add("message.servus_shuttles.potato.rack_slots_full", "%s bays: %s / %s slots used, full");
        add("message.servus_shuttles.potato.rack_empty", "Empty");
        add("message.servus_shuttles.potato.rack_item", "%s: %s");
        add("message.servus_shuttles.potato.gantry_mode", "Fluid Gantry, %s");
        // Takes three arguments: tank side, content and lock. gantry_any is a fixed text for the
        // lock slot when no fluid is locked.
        add("message.servus_shuttles.potato.gantry_tank", "%s tank: %s, lock: %s");
        add("message.servus_shuttles.potato.gantry_any", "Any");
    }
}
