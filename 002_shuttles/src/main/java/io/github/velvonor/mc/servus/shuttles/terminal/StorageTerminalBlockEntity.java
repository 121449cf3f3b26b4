/*
 * Runs a storage terminal block that keeps item requests, each tied to one output slot, and takes
 * incoming item packets into its output and input slots. Each server tick hands the terminal to
 * TerminalRequests, and when input changed or every 20 ticks it ships input stacks to the nearest
 * online packing station on its data network. Request ids come from ProductionLedger, and loaded
 * ids are reported to it once through seeIds before a new id is drawn. Requests, both inventories
 * and the material slot are saved to NBT; loading gives a new slot to any request whose slot is
 * out of range.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.foundation.data.DataCarrier;
import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.material.MaterialHolder;
import io.github.velvonor.mc.servus.foundation.material.MaterialSlot;
import io.github.velvonor.mc.servus.foundation.production.DataLink;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.foundation.transfer.LegacyItemHandler;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class StorageTerminalBlockEntity extends BlockEntity implements MaterialHolder, MenuProvider, DataLink {
   /**
    * Phases a request can be reported in; Request itself stores no value of this type.
    */
   public static enum RequestState {
      PICKING,
      SENDING,
      WAITING_ROOM,
      PRODUCING,
      MISSING,
      WAKING,
      NO_POWER;
   }

   /**
    * One shipment a request is waiting on: the packing station that sends it, its shipment id and
    * how many items were asked; saved under PackingStation, Id and Asked.
    */
   public static record Tracked(BlockPos packingStation, long shipmentId, int asked) {
   }

   /**
    * Mutable state of one request: requested is the target, delivered is counted up by
    * RoutingHandler and capped at requested, and missing, shipments, orderCpu, remote, shipped,
    * relay and tries are kept for the request logic.
    */
   public static final class Request {
      public final int id;
      public final ItemKey key;
      public int requested;
      public int delivered;
      public int missing;
      public final List<StorageTerminalBlockEntity.Tracked> shipments = new ArrayList<>();
      public BlockPos orderCpu;
      public String remote;
      public boolean shipped;
      public StorageTerminalBlockEntity.Tracked relay;
      public int tries;
      /**
       * Output slot index this request fills; -1 means none, which makes fits return false and
       * makes loadAdditional pick a slot again.
       */
      public int slot = -1;

      Request(int id, ItemKey key, int requested) {
         this.id = id;
         this.key = key;
         this.requested = requested;
      }
   }

   /**
    * Joins the data network in onLoad and leaves it in setRemoved and onChunkUnloaded.
    */
   private final DataCarrier carrier = new DataCarrier(this);
   private final MaterialSlot materialSlot = new MaterialSlot(this);
   /**
    * Slot count comes from the stats setting clamped to 1..9, so a setting of 0 gives 1 slot and
    * 12 gives 9; any change only marks the block dirty.
    */
   private final ItemSlots output = new ItemSlots(Math.max(1, Math.min(9, ShuttlesStatsManager.INSTANCE.terminalOutputSlots()))) {
      protected void onContentsChanged(int slot) {
         StorageTerminalBlockEntity.this.setChanged();
      }
   };
   /**
    * Any change here also sets storeSoon, so the next server tick tries to ship the input instead
    * of waiting for the 20-tick retry.
    */
   private final ItemSlots input = new ItemSlots(9) {
      protected void onContentsChanged(int slot) {
         StorageTerminalBlockEntity.this.setChanged();
         StorageTerminalBlockEntity.this.storeSoon = true;
      }
   };
   /**
    * Combined view for incoming item packets: indices below the output slot count map to output,
    * the rest map to input shifted down by that count.
    */
   private final LegacyItemHandler packets = new StorageTerminalBlockEntity.RoutingHandler();
   /**
    * At most one in-flight move per input slot; a new move for a slot starts only once its
    * previous one has ended.
    */
   private final Delivery[] inputMoves = new Delivery[9];
   /**
    * One-slot views over the input slots, used as the source handed to DataPackets.move.
    */
   private final LegacyItemHandler[] inputViews = new LegacyItemHandler[9];
   private boolean storeSoon;
   /**
    * Reason key shown when input cannot be shipped; null when input is empty or a packing station
    * was found.
    */
   private String inputRefusal;
   private final List<StorageTerminalBlockEntity.Request> requests = new ArrayList<>();
   private int ticks;
   /**
    * Whether the ids of loaded requests have been reported to the ledger; reset on every load.
    */
   private boolean idsSeen;
   /**
    * Set by onChunkUnloaded so setRemoved can tell an unload from the block being removed.
    */
   private boolean unloaded;

   public StorageTerminalBlockEntity(BlockPos pos, BlockState state) {
      super((BlockEntityType<?>)ServusShuttlesBlockEntities.STORAGE_TERMINAL.get(), pos, state);

      // Each view is built once and bound to its slot index for the life of the block entity.
      for (int i = 0; i < this.inputViews.length; i++) {
         this.inputViews[i] = new StorageTerminalBlockEntity.InputSlotView(i);
      }
   }

   public ItemSlots output() {
      return this.output;
   }

   public ItemSlots input() {
      return this.input;
   }

   public ResourceHandler<ItemResource> packetHandler() {
      return (ResourceHandler<ItemResource>)this.packets;
   }

   /**
    * Sums counts over all output slots holding this item; matching uses stack.is(item), so
    * components are not compared.
    */
   public int outputCount(Item item) {
      int count = 0;

      for (int i = 0; i < this.output.getSlots(); i++) {
         ItemStack stack = this.output.getStackInSlot(i);
         if (stack.is(item)) {
            count += stack.getCount();
         }
      }

      return count;
   }

   public List<StorageTerminalBlockEntity.Request> requests() {
      return Collections.unmodifiableList(this.requests);
   }

   /**
    * Linear search by id; returns null when no request has that id.
    */
   public StorageTerminalBlockEntity.Request request(int id) {
      for (StorageTerminalBlockEntity.Request request : this.requests) {
         if (request.id == id) {
            return request;
         }
      }

      return null;
   }

   /**
    * seeIds runs first so the ledger has been told of every loaded id before nextRequestId is
    * asked; the slot comes straight from freeSlot and is not checked here.
    */
   public StorageTerminalBlockEntity.Request newRequest(ServerLevel level, ItemKey key, int requested) {
      this.seeIds(level);
      StorageTerminalBlockEntity.Request request = new StorageTerminalBlockEntity.Request(
         ProductionLedger.get(level).nextRequestId(), key, requested
      );
      request.slot = this.freeSlot(key);
      this.requests.add(request);
      this.setChanged();
      return request;
   }

   /**
    * The request is looked up before removal because releasing a remote transfer needs its remote
    * field; an unknown id changes nothing and does not mark the block dirty.
    */
   public void removeRequest(int id) {
      StorageTerminalBlockEntity.Request request = this.request(id);
      if (request != null && request.remote != null) {
         RemoteTransfers.release(this.worldPosition, id);
      }

      if (this.requests.removeIf(entry -> entry.id == id)) {
         this.setChanged();
      }
   }

   /**
    * Describes each output slot as owned or not, its item key or null when empty, and whether it
    * still has room, then lets RequestSlots.choose pick; e.g. 64 of an item that stacks to 64
    * counts as having no room.
    */
   public int freeSlot(ItemKey key) {
      List<RequestSlots.Slot<ItemKey>> slots = new ArrayList<>();

      for (int i = 0; i < this.output.getSlots(); i++) {
         ItemStack stack = this.output.getStackInSlot(i);
         slots.add(new RequestSlots.Slot<>(this.owner(i) != null, stack.isEmpty() ? null : ItemKey.of(stack), stack.getCount() < Math.min(stack.getMaxStackSize(), this.output.getSlotLimit(i))));
      }

      return RequestSlots.choose(slots, key);
   }

   /**
    * Returns the first request holding this slot index, or null; if two requests share a slot, the
    * earlier one in the list wins.
    */
   public StorageTerminalBlockEntity.Request owner(int slot) {
      for (StorageTerminalBlockEntity.Request request : this.requests) {
         if (request.slot == slot) {
            return request;
         }
      }

      return null;
   }

   /**
    * Simulates inserting one item of the key into the request's slot; a slot outside 0..size-1,
    * including -1, gives false without touching the inventory.
    */
   public boolean fits(StorageTerminalBlockEntity.Request request) {
      return request.slot < 0 || request.slot >= this.output.getSlots() ? false : this.output.insertItem(request.slot, request.key.stack(1), true).isEmpty();
   }

   /**
    * Reports loaded ids only once per load; loadAdditional clears idsSeen so the next call reports
    * the freshly read list.
    */
   void seeIds(ServerLevel level) {
      if (!this.idsSeen) {
         this.idsSeen = true;
         ProductionLedger ledger = ProductionLedger.get(level);

         for (StorageTerminalBlockEntity.Request request : this.requests) {
            ledger.seenRequestId(request.id);
         }
      }
   }

   /**
    * True when any request for this key is still short of its target; RoutingHandler uses it to
    * keep such items out of the input slots.
    */
   public boolean waitsFor(ItemKey key) {
      for (StorageTerminalBlockEntity.Request request : this.requests) {
         if (request.key.equals(key) && request.delivered < request.requested) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the slot's owner only if it asks for this key and is not yet full, otherwise null.
    */
   private StorageTerminalBlockEntity.Request waitingOwner(int slot, ItemKey key) {
      StorageTerminalBlockEntity.Request request = this.owner(slot);
      return request != null && request.key.equals(key) && request.delivered < request.requested ? request : null;
   }

   /**
    * The tick counter is incremented before use, so the first tick passes 1 and storeInput runs as
    * a retry on ticks 20, 40 and so on even when nothing changed; client levels do nothing here.
    */
   public static void serverTick(Level level, BlockPos pos, BlockState state, StorageTerminalBlockEntity terminal) {
      if (level instanceof ServerLevel server) {
         TerminalRequests.tick(server, terminal, ++terminal.ticks);
         if (terminal.storeSoon || terminal.ticks % 20 == 0) {
            terminal.storeInput(server);
         }
      }
   }

   /**
    * storeSoon is cleared first so a change made during this call schedules another attempt.
    */
   public void storeInput(ServerLevel server) {
      this.storeSoon = false;
      boolean any = false;

      // The scan stops at the first non-empty slot, since one is enough to need a packing station.
      for (int i = 0; i < this.input.getSlots() && !any; i++) {
         any = !this.input.getStackInSlot(i).isEmpty();
      }

      // With empty input the refusal is cleared without looking up a station.
      if (!any) {
         this.inputRefusal = null;
      } else {
         Optional<BlockPos> point = this.nearestPackingStation(server);
         if (point.isEmpty()) {
            this.inputRefusal = "input_no_packing_station";
         } else {
            this.inputRefusal = null;

            for (int i = 0; i < this.input.getSlots(); i++) {
               ItemStack stack = this.input.getStackInSlot(i);
               // A move is started only for a filled slot whose last move is missing or ended; it
               // sends a one-item template with the full stack count, and a move that cannot start
               // leaves the entry null so the next call tries again.
               if (!stack.isEmpty() && (this.inputMoves[i] == null || this.inputMoves[i].ended())) {
                  this.inputMoves[i] = DataPackets.move(
                        server,
                        this.worldPosition,
                        point.get(),
                        stack.copyWithCount(1),
                        stack.getCount(),
                        new ItemView((ResourceHandler<ItemResource>)this.inputViews[i])
                     )
                     .orElse(null);
               }
            }
         }
      }
   }

   /**
    * Inserts a copy across the input slots and returns what did not fit; storeSoon is set even
    * when nothing was accepted, and an empty stack is returned unchanged.
    */
   public ItemStack queueInput(ItemStack stack) {
      if (stack.isEmpty()) {
         return stack;
      } else {
         ItemStack rest = this.input.insertItemStacked(stack.copy(), false);
         this.storeSoon = true;
         return rest;
      }
   }

   public String inputRefusal() {
      return this.inputRefusal;
   }

   /**
    * Looks at every member of the data network at this position and keeps loaded packing stations
    * whose warehouse network is ONLINE, choosing the closest; empty when there is no network or no
    * such station.
    */
   private Optional<BlockPos> nearestPackingStation(ServerLevel server) {
      Optional<DataNetwork> line = DataNetworks.networkAt(server, this.worldPosition);
      if (line.isEmpty()) {
         return Optional.empty();
      } else {
         BlockPos best = null;

         for (DataMember member : line.get().dataMembers()) {
            BlockPos pos = member.pos();
            if (server.isLoaded(pos) && server.getBlockEntity(pos) instanceof PackingStationBlockEntity packingStation) {
               boolean online = packingStation.network().filter(warehouse -> warehouse.status() == WarehouseNetwork.Status.ONLINE).isPresent();
               if (online && (best == null || this.closer(pos, best))) {
                  best = pos;
               }
            }
         }

         return Optional.ofNullable(best);
      }
   }

   // Ties in distance are broken by the packed position so the choice is stable.
   private boolean closer(BlockPos candidate, BlockPos best) {
      double candidateDist = candidate.distSqr(this.worldPosition);
      double bestDist = best.distSqr(this.worldPosition);
      // Compares squared distances, so stations at (3,0,0) and (0,0,3) from the terminal both give
      // 9 and the one with the smaller packed long wins.
      return candidateDist < bestDist || candidateDist == bestDist && candidate.asLong() < best.asLong();
   }

   /**
    * Writes the block state only when the block has the ONLINE property and its value differs;
    * flag 2 sends the change to clients without neighbour updates.
    */
   public void setOnline(boolean online) {
      BlockState state = this.getBlockState();
      if (this.level != null && state.hasProperty(StorageNodeBlocks.ONLINE) && state.getValue(StorageNodeBlocks.ONLINE) != online) {
         this.level.setBlock(this.worldPosition, state.setValue(StorageNodeBlocks.ONLINE, online), 2);
      }
   }

   /**
    * Drops the input slots as well as the output slots at the given position.
    */
   public void dropOutput(Level level, BlockPos pos) {
      this.output.dropAll(level, pos);
      this.input.dropAll(level, pos);
   }

   public Component getDisplayName() {
      return Component.translatable(this.getBlockState().getBlock().getDescriptionId());
   }

   public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
      return new StorageTerminalMenu(containerId, playerInventory, this);
   }

   /**
    * The material slot writes straight to output, while both inventories and all requests are
    * bundled into one tag given to output.store; loadAdditional reads that tag back through
    * ValueIo.whole.
    */
   protected void saveAdditional(ValueOutput output) {
      super.saveAdditional(output);
      CompoundTag tag = new CompoundTag();
      HolderLookup.Provider registries = ValueIo.registries(this);
      this.materialSlot.save(output);
      tag.put("Output", this.output.serializeNBT(registries));
      tag.put("Input", this.input.serializeNBT(registries));
      ListTag list = new ListTag();

      for (StorageTerminalBlockEntity.Request request : this.requests) {
         list.add(requestTag(registries, request));
      }

      tag.put("Requests", list);
      output.store(tag);
   }

   /**
    * The item is saved as a one-count stack of the key; OrderCpu is written only when set, and
    * Remote, Shipped and Relay only when the request has a remote.
    */
   private static CompoundTag requestTag(HolderLookup.Provider registries, StorageTerminalBlockEntity.Request request) {
      CompoundTag entry = new CompoundTag();
      entry.putInt("Id", request.id);
      entry.put("Item", ValueIo.saveStack(registries, request.key.stack(1)));
      entry.putInt("Requested", request.requested);
      entry.putInt("Delivered", request.delivered);
      entry.putInt("Missing", request.missing);
      entry.putInt("Slot", request.slot);
      if (request.orderCpu != null) {
         entry.put("OrderCpu", ValueIo.posTag(request.orderCpu));
      }

      if (request.remote != null) {
         entry.putString("Remote", request.remote);
         entry.putBoolean("Shipped", request.shipped);
         if (request.relay != null) {
            entry.put("Relay", tracked(request.relay));
         }
      }

      ListTag shipments = new ListTag();

      for (StorageTerminalBlockEntity.Tracked tracked : request.shipments) {
         shipments.add(tracked(tracked));
      }

      entry.put("Shipments", shipments);
      return entry;
   }

   /**
    * An entry whose item parses as empty is dropped; missing values default to id 0, requested 0,
    * slot -1, and remote stays null unless the Remote key is present.
    */
   private static Optional<StorageTerminalBlockEntity.Request> readRequest(HolderLookup.Provider registries, CompoundTag entry) {
      ItemStack item = ValueIo.parseStack(registries, entry.getCompoundOrEmpty("Item"));
      if (item.isEmpty()) {
         return Optional.empty();
      } else {
         StorageTerminalBlockEntity.Request request = new StorageTerminalBlockEntity.Request(
            entry.getIntOr("Id", 0), ItemKey.of(item), entry.getIntOr("Requested", 0)
         );
         request.delivered = entry.getIntOr("Delivered", 0);
         request.missing = entry.getIntOr("Missing", 0);
         request.slot = entry.getIntOr("Slot", -1);
         request.orderCpu = ValueIo.readPos(entry, "OrderCpu").orElse(null);
         request.remote = entry.contains("Remote") ? entry.getStringOr("Remote", "") : null;
         request.shipped = entry.getBooleanOr("Shipped", false);
         if (entry.contains("Relay")) {
            request.relay = tracked(entry.getCompoundOrEmpty("Relay")).orElse(null);
         }

         for (Tag rawShipment : entry.getListOrEmpty("Shipments")) {
            // Shipments whose PackingStation position cannot be read are skipped, because tracked
            // returns empty for them.
            tracked((CompoundTag)rawShipment).ifPresent(request.shipments::add);
         }

         return Optional.of(request);
      }
   }

   private static CompoundTag tracked(StorageTerminalBlockEntity.Tracked tracked) {
      CompoundTag shipment = new CompoundTag();
      shipment.put("PackingStation", ValueIo.posTag(tracked.packingStation()));
      shipment.putLong("Id", tracked.shipmentId());
      shipment.putInt("Asked", tracked.asked());
      return shipment;
   }

   /**
    * Empty when the PackingStation position cannot be read; a missing id or count defaults to 0.
    */
   private static Optional<StorageTerminalBlockEntity.Tracked> tracked(CompoundTag shipment) {
      return ValueIo.readPos(shipment, "PackingStation")
         .map(point -> new StorageTerminalBlockEntity.Tracked(point, shipment.getLongOr("Id", 0L), shipment.getIntOr("Asked", 0)));
   }

   /**
    * Output and Input are filled only when their keys are present, otherwise the current contents
    * stay; requests are cleared and idsSeen reset before the saved list is read.
    */
   protected void loadAdditional(ValueInput input) {
      super.loadAdditional(input);
      CompoundTag tag = ValueIo.whole(input);
      HolderLookup.Provider registries = input.lookup();
      this.materialSlot.load(input);
      if (tag.contains("Output")) {
         this.output.fillFrom(registries, tag.getCompoundOrEmpty("Output"));
      }

      if (tag.contains("Input")) {
         this.input.fillFrom(registries, tag.getCompoundOrEmpty("Input"));
      }

      this.requests.clear();
      this.idsSeen = false;

      for (Tag raw : tag.getListOrEmpty("Requests")) {
         readRequest(registries, (CompoundTag)raw).ifPresent(this.requests::add);
      }

      // Runs after all requests are read so freeSlot sees every owned slot; e.g. a saved slot 7
      // with only 5 output slots now gets a new slot from freeSlot.
      for (StorageTerminalBlockEntity.Request request : this.requests) {
         if (request.slot < 0 || request.slot >= this.output.getSlots()) {
            request.slot = this.freeSlot(request.key);
         }
      }
   }

   /**
    * One-slot window onto a single input slot; the index argument is ignored, and once the block
    * entity is removed it reads empty, extracts nothing and hands every inserted stack back.
    */
   private final class InputSlotView extends LegacyItemHandler {
      private final int slot;

      private InputSlotView(int slot) {
         this.slot = slot;
      }

      @Override
      public int getSlots() {
         return 1;
      }

      @Override
      public ItemStack getStackInSlot(int index) {
         return StorageTerminalBlockEntity.this.isRemoved()
            ? ItemStack.EMPTY
            : StorageTerminalBlockEntity.this.input.getStackInSlot(this.slot);
      }

      @Override
      public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
         return StorageTerminalBlockEntity.this.isRemoved()
            ? stack
            : StorageTerminalBlockEntity.this.input.insertItem(this.slot, stack, simulate);
      }

      @Override
      public ItemStack extractItem(int index, int amount, boolean simulate) {
         return StorageTerminalBlockEntity.this.isRemoved()
            ? ItemStack.EMPTY
            : StorageTerminalBlockEntity.this.input.extractItem(this.slot, amount, simulate);
      }

      @Override
      public int getSlotLimit(int index) {
         return StorageTerminalBlockEntity.this.input.getSlotLimit(this.slot);
      }

      @Override
      public boolean isItemValid(int index, ItemStack stack) {
         return StorageTerminalBlockEntity.this.input.isItemValid(this.slot, stack);
      }
   }

   // Output slots only take items for the request that owns them; input slots refuse items any request still waits for.
   private final class RoutingHandler extends LegacyItemHandler {
      @Override
      public int getSlots() {
         return StorageTerminalBlockEntity.this.output.getSlots() + StorageTerminalBlockEntity.this.input.getSlots();
      }

      @Override
      public ItemStack getStackInSlot(int slot) {
         return slot < StorageTerminalBlockEntity.this.output.getSlots()
            ? StorageTerminalBlockEntity.this.output.getStackInSlot(slot)
            : StorageTerminalBlockEntity.this.input.getStackInSlot(slot - StorageTerminalBlockEntity.this.output.getSlots());
      }

      /**
       * Output slots accept only items for a request still waiting on that slot, and a real insert
       * adds what landed to delivered capped at requested: with 10 requested and 8 delivered, 5
       * landing gives 10. Input slots turn away any item some request still waits for, so it can
       * only land in its owner's output slot.
       */
      @Override
      public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
         if (stack.isEmpty()) {
            return stack;
         } else {
            boolean wanted = StorageTerminalBlockEntity.this.waitsFor(ItemKey.of(stack));
            if (slot < StorageTerminalBlockEntity.this.output.getSlots()) {
               StorageTerminalBlockEntity.Request request = StorageTerminalBlockEntity.this.waitingOwner(slot, ItemKey.of(stack));
               if (request == null) {
                  return stack;
               } else {
                  ItemStack left = StorageTerminalBlockEntity.this.output.insertItem(slot, stack, simulate);
                  int landed = stack.getCount() - left.getCount();
                  if (!simulate && landed > 0) {
                     request.delivered = Math.min(request.requested, request.delivered + landed);
                  }

                  return left;
               }
            } else {
               return wanted
                  ? stack
                  : StorageTerminalBlockEntity.this.input
                     .insertItem(slot - StorageTerminalBlockEntity.this.output.getSlots(), stack, simulate);
            }
         }
      }

      /**
       * Nothing can be pulled out through the packet handler.
       */
      @Override
      public ItemStack extractItem(int slot, int amount, boolean simulate) {
         return ItemStack.EMPTY;
      }

      @Override
      public int getSlotLimit(int slot) {
         // Reports a fixed limit of 64 for every slot; the real limits apply in the inner
         // inventories on insert.
         return 64;
      }

      /**
       * Mirrors the rules of insertItem without inserting anything.
       */
      @Override
      public boolean isItemValid(int slot, ItemStack stack) {
         return slot < StorageTerminalBlockEntity.this.output.getSlots()
            ? StorageTerminalBlockEntity.this.waitingOwner(slot, ItemKey.of(stack)) != null
            : !StorageTerminalBlockEntity.this.waitsFor(ItemKey.of(stack));
      }
   }
   @Override
   public MaterialSlot materialSlot() {
      return this.materialSlot;
   }

   @Override
   public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      CompoundTag tag = super.getUpdateTag(registries);
      this.materialSlot.save(tag);
      return tag;
   }

   @Override
   public Packet<ClientGamePacketListener> getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }

   @Override
   protected void applyImplicitComponents(DataComponentGetter input) {
      super.applyImplicitComponents(input);
      this.materialSlot.apply(input.get(MaterialContent.MATERIAL.get()));
   }

   @Override
   protected void collectImplicitComponents(DataComponentMap.Builder builder) {
      super.collectImplicitComponents(builder);
      this.materialSlot.collect(builder);
   }

   @Override
   public void removeComponentsFromTag(ValueOutput output) {
      super.removeComponentsFromTag(output);
      MaterialSlot.removeFromTag(output);
   }

   /**
    * Model data comes entirely from the material slot.
    */
   public ModelData getModelData() {
      return this.materialSlot.modelData();
   }
   @Override
   public void onLoad() {
      super.onLoad();
      this.carrier.join();
   }

   @Override
   public void setRemoved() {
      // Leaves the data network and, unless the chunk is unloading, releases every remote transfer
      // before the block entity is marked removed.
      this.carrier.leave();

      for (StorageTerminalBlockEntity.Request request : this.requests) {
         // onChunkUnloaded sets unloaded before removal, so an unload keeps remote transfers while
         // breaking the block releases each one.
         if (request.remote != null && !this.unloaded) {
            RemoteTransfers.release(this.worldPosition, request.id);
         }
      }

      super.setRemoved();
   }

   @Override
   public void onChunkUnloaded() {
      super.onChunkUnloaded();
      this.unloaded = true;
      this.carrier.leave();
   }

   @Override
   public void preRemoveSideEffects(BlockPos pos, BlockState state) {
      super.preRemoveSideEffects(pos, state);
      if (this.level != null) {
         this.dropOutput(this.level, pos);
      }
   }
}
