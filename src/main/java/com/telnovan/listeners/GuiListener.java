/*
 * Runs the auction house's chest menus and a sign-based search prompt for Bukkit players. Every
 * click in a menu whose title passes GuiManager.isAhGui is cancelled, then routed by the exact
 * title to one handler per menu. Each handler maps a slot number to an action: opening another
 * menu through GuiManager, changing DataStorage, or moving money through the plugin's economy
 * handler. Purchases and buy-request trades change money, inventories, records and profiles in one
 * pass, then save all data. pendingSignSearch links the search button, the sign edit event and the
 * quit event, which place and later clear a temporary sign.
 */
package com.telnovan.listeners;

import com.telnovan.TelnoVan;
import com.telnovan.gui.GuiManager;
import com.telnovan.models.AuctionItem;
import com.telnovan.models.BuyRequest;
import com.telnovan.models.MailMessage;
import com.telnovan.models.PriceHistory;
import com.telnovan.models.SaleRecord;
import com.telnovan.models.SellerProfile;
import com.telnovan.models.WishlistItem;
import com.telnovan.storage.DataStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class GuiListener implements Listener {
    private final TelnoVan plugin;
    private final DataStorage storage;
    private final GuiManager guiManager;
    /**
     * Player UUID to the sign block placed for that player's search prompt. An entry is added when
     * the sign is placed and removed by the sign edit or by quitting, and both paths turn the
     * block back to air.
     */
    private final Map<UUID, Block> pendingSignSearch;

    public GuiListener(TelnoVan plugin, DataStorage storage, GuiManager guiManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.guiManager = guiManager;
        this.pendingSignSearch = new HashMap<>();
    }

    /**
     * Cancels the click before any slot checks, so nothing can be taken from or put into a menu,
     * the player's own inventory included. Clicks in the bottom inventory stay cancelled but do
     * nothing more, so slot numbers in the handlers always refer to the menu's top inventory. A
     * menu whose title matches none of the cases is still locked but has no actions.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String title = event.getView().getTitle();
        if (!GuiManager.isAhGui(title)) return;

        event.setCancelled(true);

        if (event.getClickedInventory() == null) return;
        if (event.getClickedInventory().equals(event.getView().getBottomInventory())) return;

        switch (title) {
            case GuiManager.MAIN_GUI:
                handleMainClick(player, event);
                break;
            case GuiManager.CONFIRM_GUI:
                handleConfirmClick(player, event);
                break;
            case GuiManager.CONFIRM_TAKEBACK_GUI:
                handleTakebackClick(player, event);
                break;
            case GuiManager.LISTINGS_GUI:
                handleListingsClick(player, event);
                break;
            case GuiManager.WISHLIST_GUI:
                handleWishlistClick(player, event);
                break;
            case GuiManager.MAILBOX_GUI:
                handleMailboxClick(player, event);
                break;
            case GuiManager.BUYREQUESTS_GUI:
                handleBuyRequestsClick(player, event);
                break;
            case GuiManager.ADMIN_GUI:
                handleAdminClick(player, event);
                break;
            case GuiManager.STATS_GUI:
                handleStatsClick(player, event);
                break;
            case GuiManager.HISTORY_GUI:
                handleHistoryClick(player, event);
                break;
            case GuiManager.PROFILE_GUI:
                handleProfileClick(player, event);
                break;
            case GuiManager.TRENDS_GUI:
                handleTrendsClick(player, event);
                break;
            case GuiManager.REPORT_GUI:
                handleReportClick(player, event);
                break;
        }
    }

    /**
     * Drags can spread items over many slots, so they are blocked for every auction house menu, on
     * the same title test as clicks.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (title != null && GuiManager.isAhGui(title)) {
            event.setCancelled(true);
        }
    }

    /**
     * Only reacts to a player who has a pending search sign, and removes that entry first, so a
     * later sign edit by the same player is handled as an ordinary sign. Only the first line of
     * the sign is used as the query.
     */
    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Block signBlock = pendingSignSearch.remove(player.getUniqueId());
        if (signBlock == null) return;

        String query = event.getLine(0);
        // A blank or empty first line ends the search and clears the stored query, so the browser
        // shows all listings again the next time it opens.
        if (query == null || query.trim().isEmpty()) {
            player.sendMessage("§cSearch cancelled.");
            guiManager.clearPlayerSearch(player.getUniqueId());
            // Break the sign without dropping it
            signBlock.setType(Material.AIR);
            return;
        }

        // Remove the sign without dropping anything
        signBlock.setType(Material.AIR);

        // The menu is opened in a task on the next server tick rather than inside the sign event.
        // The query is trimmed, so " diamond " is stored as "diamond", and the browser reopens at
        // page 0 because the filtered list can be shorter.
        Bukkit.getScheduler().runTask(plugin, () -> {
            guiManager.setPlayerSearch(player.getUniqueId(), query.trim());
            guiManager.openMain(player, 0);
            player.sendMessage("§aSearching for: §e" + query.trim());
        });
    }

    /**
     * Slots 0 to 35 hold listings and the bottom row holds navigation buttons. The clicked listing
     * is found again by rebuilding the list with the stored search and sort, so a slot only maps
     * to the item shown if this filtering and ordering match the ones used when the page was
     * drawn.
     */
    private void handleMainClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        if (slot < 36) {
            int page = guiManager.getPlayerPage(player.getUniqueId());
            // Each page holds 36 listings, so slot 5 on page 2 is index 2 * 36 + 5 = 77 in the
            // filtered, sorted list.
            int index = page * 36 + slot;
            // A copy is made so the removeIf and sort below leave the storage's collection
            // untouched.
            List<AuctionItem> listings = new ArrayList<>(storage.getActiveAuctions());

            String search = guiManager.getPlayerSearch(player.getUniqueId());
            if (search != null && !search.isEmpty()) {
                // Underscores and spaces are stripped from both sides. The query "diamond sword"
                // becomes "diamondsword", which matches DIAMOND_SWORD after its underscore is
                // removed. Matching is a substring test, so "sword" matches every sword material.
                String q = search.toLowerCase().replace("_", "").replace(" ", "");
                listings.removeIf(a -> {
                    String name = a.getMaterial().name().toLowerCase().replace("_", "");
                    return !name.contains(q) && !name.replace(" ", "").contains(q);
                });
            }

            GuiManager.SortMode sort = guiManager.getPlayerSort(player.getUniqueId());
            // Any sort mode not named here leaves the listings in the order storage returned them.
            switch (sort) {
                case NEWEST:
                    listings.sort((a, b) -> Long.compare(b.getListingTime(), a.getListingTime()));
                    break;
                case ENDING_SOON:
                    listings.sort((a, b) -> Long.compare(a.getExpirationTime(), b.getExpirationTime()));
                    break;
                case LOWEST_PRICE:
                    listings.sort((a, b) -> Double.compare(a.getPrice(), b.getPrice()));
                    break;
                case HIGHEST_PRICE:
                    listings.sort((a, b) -> Double.compare(b.getPrice(), a.getPrice()));
                    break;
                default:
                    break;
            }

            // An empty slot past the end of the list does nothing.
            if (index < listings.size()) {
                AuctionItem auction = listings.get(index);
                // Right-click adds the listing to the wishlist, left-click opens the purchase
                // confirmation (own items refused), and middle-click prints details to chat.
                if (event.isRightClick()) {
                    addToWishlist(player, auction);
                } else if (event.isLeftClick()) {
                    if (auction.getSellerUuid().equals(player.getUniqueId())) {
                        player.sendMessage("§cYou cannot buy your own item!");
                        return;
                    }
                    guiManager.openConfirmBuy(player, auction);
                } else if (event.getClick() == ClickType.MIDDLE) {
                    showDetails(player, auction);
                }
            }
        } else if (slot == 45) {
            int page = guiManager.getPlayerPage(player.getUniqueId());
            // Going back is refused on page 0. Going forward has no upper bound here and opens
            // page + 1 whatever the listing count.
            if (page > 0) guiManager.openMain(player, page - 1);
        } else if (slot == 53) {
            int page = guiManager.getPlayerPage(player.getUniqueId());
            guiManager.openMain(player, page + 1);
        } else if (slot == 46) {
            guiManager.openMyListings(player);
        } else if (slot == 47) {
            guiManager.openWishlist(player);
        } else if (slot == 49) {
            // The sort is changed first and the browser is reopened on the same page, so the new
            // order shows at once.
            guiManager.cycleSort(player);
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        } else if (slot == 50) {
            openSearchSign(player);
        } else if (slot == 51) {
            guiManager.openMarketReport(player);
        } else if (slot == 52) {
            guiManager.openStats(player);
        }
    }

    /**
     * Places a real oak sign where the player stands and opens its editor, so typed text comes
     * back through onSignChange. If the block at the player's feet is solid, the block two higher
     * is tried. If both are solid, the player is pointed to the search command and no entry is
     * recorded.
     */
    private void openSearchSign(Player player) {
        Location loc = player.getLocation().getBlock().getLocation();
        Block signBlock = loc.getBlock();

        if (signBlock.getType().isSolid()) {
            signBlock = loc.add(0, 2, 0).getBlock();
            if (signBlock.getType().isSolid()) {
                player.sendMessage("§cNo space for a sign. Use §a/ah search <query>");
                return;
            }
        }

        signBlock.setType(Material.OAK_SIGN);
        Sign sign = (Sign) signBlock.getState();
        // The block is recorded before the editor opens, so the sign edit event can find and
        // remove it.
        pendingSignSearch.put(player.getUniqueId(), signBlock);
        player.openSign(sign, Side.FRONT);
        player.sendMessage("§eType your search on the sign then click Done!");
    }

    /**
     * Slots 0 to 44 follow the order of getActiveAuctionsForPlayer, so slot 3 is the player's
     * fourth active listing. Clicking one asks whether to take it back.
     */
    private void handleListingsClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        if (slot >= 0 && slot < 45) {
            List<AuctionItem> listings = storage.getActiveAuctionsForPlayer(player.getUniqueId());
            if (slot < listings.size()) {
                AuctionItem auction = listings.get(slot);
                guiManager.openConfirmTakeback(player, auction);
            }
        } else if (slot == 49) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    /**
     * Slot 15 confirms the takeback, and slot 13 returns to the player's listings. doTakeback
     * works out the listing itself, since none is passed here.
     */
    private void handleTakebackClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 15) {
            guiManager.doTakeback(player);
        } else if (event.getSlot() == 13) {
            guiManager.openMyListings(player);
        }
    }

    /**
     * The auction ID is carried in the display name of the item in slot 22. After the "§8ID: "
     * prefix, which is 6 characters, the rest of the name is the ID.
     */
    private void handleConfirmClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 15) {
            ItemStack paper = event.getInventory().getItem(22);
            if (paper != null && paper.getItemMeta() != null) {
                String name = paper.getItemMeta().getDisplayName();
                if (name.startsWith("§8ID: ")) {
                    String auctionId = name.substring(6);
                    // The auction is fetched again and checked for sold or expired, because it may
                    // have been bought or have run out since the confirmation menu opened.
                    AuctionItem auction = storage.getActiveAuction(auctionId);
                    if (auction == null) {
                        player.sendMessage("§cThis item is no longer available!");
                        player.closeInventory();
                        return;
                    }
                    if (auction.isSold() || auction.isExpired()) {
                        player.sendMessage("§cThis item has already been sold or expired!");
                        player.closeInventory();
                        return;
                    }
                    buyItem(player, auction);
                }
            }
        } else if (event.getSlot() == 13) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    /**
     * Order of steps: check the buyer's balance, withdraw the full price, give the item, write the
     * sale and price history, update both profiles, move the auction from active to expired, then
     * pay the seller and save. The tax is only taken off the seller's payout. With a price of 1000
     * and a 5% tax, the buyer pays 1000, tax is 50 and the seller gets 950.
     */
    private void buyItem(Player player, AuctionItem auction) {
        if (!plugin.getEconomyHandler().hasBalance(player.getUniqueId(), auction.getPrice())) {
            player.sendMessage("§cYou don't have enough money!");
            player.closeInventory();
            return;
        }

        // Looked up before any change is made, and decides below whether the seller is paid
        // directly or by mail.
        Player seller = plugin.getServer().getPlayer(auction.getSellerUuid());
        double tax = plugin.getPluginConfig().isTaxEnabled() ?
            auction.getPrice() * (plugin.getPluginConfig().getTaxPercent() / 100.0) : 0;
        double sellerPayout = auction.getPrice() - tax;

        plugin.getEconomyHandler().withdraw(player.getUniqueId(), auction.getPrice());

        // addItem returns the parts that did not fit, keyed by argument index. Those parts are
        // dropped at the buyer's feet so nothing is lost on a full inventory.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(auction.getItem());
        for (ItemStack rest : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }

        String saleId = storage.generateId();
        SaleRecord sale = new SaleRecord(
            saleId,
            auction.getId(),
            auction.getMaterial(),
            auction.getItem(),
            auction.getPrice(),
            auction.getSellerUuid(),
            auction.getSellerName(),
            player.getUniqueId(),
            player.getName(),
            System.currentTimeMillis()
        );
        storage.addSaleRecord(sale);

        // Records the sale price for this material, and that history is what market comparisons
        // elsewhere are built from.
        PriceHistory ph = storage.getPriceHistoryForMaterial(auction.getMaterial());
        ph.addSale(auction.getPrice());

        storage.getProfile(auction.getSellerUuid()).recordSale(auction.getPrice());
        storage.getProfile(player.getUniqueId()).recordPurchase(auction.getPrice());

        auction.setSold(true);
        auction.setBuyerUuid(player.getUniqueId());
        auction.setBuyerName(player.getName());
        // The sold auction leaves the active set, so it no longer shows in the browser, and is
        // kept among expired auctions with its buyer filled in.
        storage.removeActiveAuction(auction.getId());
        storage.addExpiredAuction(auction);

        // An online seller is paid at once; an offline seller is paid by claiming the mail.
        if (seller != null && seller.isOnline()) {
            plugin.getEconomyHandler().deposit(auction.getSellerUuid(), sellerPayout);
            seller.sendMessage("§a§lItem Sold!");
            seller.sendMessage("§fYour §a" + getItemName(auction.getItem()) + " §fwas sold to §e" + player.getName());
            seller.sendMessage("§fYou earned: §6" + plugin.getEconomyHandler().format(sellerPayout));
            if (tax > 0) {
                seller.sendMessage("§7(Tax deducted: " + plugin.getEconomyHandler().format(tax) + ")");
            }
            seller.playSound(seller.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
        } else {
            String mailId = storage.generateId();
            // The mail carries the payout after tax as its amount, which handleMailboxClick
            // deposits once when the seller claims it.
            MailMessage mail = new MailMessage(
                mailId,
                auction.getSellerUuid(),
                "Item Sold: " + getItemName(auction.getItem()),
                "Your item was sold to " + player.getName(),
                sellerPayout
            );
            storage.addMail(mail);
        }

        player.sendMessage("§a§lPurchase Successful!");
        player.sendMessage("§fYou bought §a" + getItemName(auction.getItem()) + " §ffor §6" + GuiManager.shortPrice(auction.getPrice()));

        player.closeInventory();
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);

        plugin.saveAllData();
    }

    /**
     * The clicked slot is used directly as the wishlist index, so slot 2 removes the third entry.
     * The menu is reopened so the remaining entries shift into their new slots.
     */
    private void handleWishlistClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        if (slot >= 0 && slot < 45) {
            List<WishlistItem> wishlist = storage.getWishlist(player.getUniqueId());
            if (slot < wishlist.size()) {
                storage.removeWishlistItem(player.getUniqueId(), slot);
                player.sendMessage("§aRemoved item from wishlist!");
                guiManager.openWishlist(player);
                plugin.saveAllData();
            }
        } else if (slot == 49) {
            player.sendMessage("§eRight-click any item in the auction house browser to add it to your wishlist!");
        } else if (slot == 53) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    /**
     * Only mail that is unclaimed and has a positive amount can be clicked for money. The deposit
     * happens before the mail is marked claimed, and a claimed or zero-amount message does
     * nothing.
     */
    private void handleMailboxClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        if (slot >= 0 && slot < 45) {
            List<MailMessage> mail = storage.getMail(player.getUniqueId());
            if (slot < mail.size()) {
                MailMessage msg = mail.get(slot);
                if (!msg.isClaimed() && msg.getAmount() > 0) {
                    plugin.getEconomyHandler().deposit(player.getUniqueId(), msg.getAmount());
                    storage.claimMail(player.getUniqueId(), msg.getId());
                    player.sendMessage("§aClaimed " + GuiManager.shortPrice(msg.getAmount()) + "!");
                    guiManager.openMailbox(player);
                    plugin.saveAllData();
                }
            }
        } else if (slot == 53) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    /**
     * The click on slots 0 to 44 is matched to a request by sorting all requests newest first. The
     * player's own request is cancelled, and anyone else's is fulfilled by the clicking player.
     */
    private void handleBuyRequestsClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        if (slot == 49) {
            player.closeInventory();
            player.sendMessage("§eCreate a buy request:");
            player.sendMessage("§7Type §a/ah buyrequest <item> <amount> <price_per_unit>");
        } else if (slot == 53) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        } else if (slot >= 0 && slot < 45) {
            List<BuyRequest> requests = new ArrayList<>(storage.getBuyRequests());
            // Newest first, as openBuyRequests shows them.
            requests.sort((a, b) -> Long.compare(b.getCreatedTime(), a.getCreatedTime()));
            if (slot < requests.size()) {
                BuyRequest br = requests.get(slot);
                if (br.getPlayerUuid().equals(player.getUniqueId())) {
                    storage.removeBuyRequest(br.getId());
                    player.sendMessage("§cBuy request cancelled!");
                    guiManager.openBuyRequests(player);
                    plugin.saveAllData();
                } else {
                    fulfillBuyRequest(player, br);
                }
            }
        }
    }

    /**
     * The seller must hold enough of the material, the requester must be able to pay the total,
     * and the requester must be online. Every check happens before any item or money moves, so a
     * failed check leaves everything as it was.
     */
    private void fulfillBuyRequest(Player player, BuyRequest request) {
        ItemStack[] contents = player.getInventory().getContents();
        int count = 0;
        // Counts every stack of the exact material in the seller's inventory contents. Other
        // items' data such as names or enchantments is not compared.
        for (ItemStack item : contents) {
            if (item != null && item.getType() == request.getMaterial()) {
                count += item.getAmount();
            }
        }

        if (count < request.getAmount()) {
            player.sendMessage("§cYou don't have enough " + formatMaterial(request.getMaterial()) +
                "! Need " + request.getAmount() + ", have " + count);
            return;
        }

        if (!plugin.getEconomyHandler().hasBalance(request.getPlayerUuid(), request.getTotalPrice())) {
            player.sendMessage("§cThe requester can't afford this request right now!");
            return;
        }

        // The items go straight into the requester's inventory, so the requester must be online.
        Player requester = plugin.getServer().getPlayer(request.getPlayerUuid());
        if (requester == null || !requester.isOnline()) {
            player.sendMessage("§cThe requester must be online to receive the items!");
            return;
        }

        int toRemove = request.getAmount();
        // Takes items from the earliest matching slots first. With a request for 64 and stacks of
        // 40 and 30, the first stack is emptied and 24 are taken from the second, leaving 6.
        for (int i = 0; i < contents.length && toRemove > 0; i++) {
            if (contents[i] != null && contents[i].getType() == request.getMaterial()) {
                int remove = Math.min(contents[i].getAmount(), toRemove);
                contents[i].setAmount(contents[i].getAmount() - remove);
                toRemove -= remove;
            }
        }
        // Writes the edited array back, because the reduced amounts were made on the array from
        // getContents.
        player.getInventory().setContents(contents);
        player.updateInventory();

        double totalPrice = request.getTotalPrice();
        plugin.getEconomyHandler().withdraw(request.getPlayerUuid(), totalPrice);
        plugin.getEconomyHandler().deposit(player.getUniqueId(), totalPrice);

        // The requester gets a new stack of the material with the requested amount, built fresh
        // rather than copied from the seller's stacks. Any overflow is dropped at the requester's
        // feet.
        ItemStack giveItem = new ItemStack(request.getMaterial(), request.getAmount());
        Map<Integer, ItemStack> leftover = requester.getInventory().addItem(giveItem);
        for (ItemStack rest : leftover.values()) {
            requester.getWorld().dropItemNaturally(requester.getLocation(), rest);
        }
        requester.sendMessage("§a§lBuy Request Fulfilled!");
        requester.sendMessage("§f" + player.getName() + " sold you §e" + request.getAmount() + "x " + formatMaterial(request.getMaterial()));
        requester.sendMessage("§fTotal: §6" + GuiManager.shortPrice(totalPrice));

        // The seller's profile records a sale and the requester's records a purchase, the same as
        // for auction purchases.
        storage.getProfile(player.getUniqueId()).recordSale(totalPrice);
        storage.getProfile(request.getPlayerUuid()).recordPurchase(totalPrice);

        // Marked fulfilled and then removed from storage, so it drops off the buy request menu
        // that is reopened below.
        request.setFulfilled(true);
        storage.removeBuyRequest(request.getId());

        player.sendMessage("§a§lRequest Fulfilled!");
        player.sendMessage("§fYou sold §e" + request.getAmount() + "x " + formatMaterial(request.getMaterial()) + " §ffor §6" + GuiManager.shortPrice(totalPrice));

        guiManager.openBuyRequests(player);
        plugin.saveAllData();
    }

    /**
     * Each button makes the player chat a slash command, which runs it as if typed, so the
     * command's own checks apply to this player. Slot 49 closes the menu.
     */
    private void handleAdminClick(Player player, InventoryClickEvent event) {
        switch (event.getSlot()) {
            case 28: player.chat("/ahadmin remove"); break;
            case 29: player.chat("/ahadmin blacklist"); break;
            case 30: player.chat("/ahadmin history"); break;
            case 31: player.chat("/ahadmin forceexpire"); break;
            case 32: player.chat("/ahadmin logs"); break;
            case 33: player.chat("/ahadmin reload"); break;
            case 49: player.closeInventory(); break;
        }
    }

    private void handleStatsClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 22) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    private void handleHistoryClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 22) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    /**
     * Slot 22 goes back to the browser. Slot 13 holds the profile owner's head, and clicks on it
     * rate the seller or toggle them as a favourite.
     */
    private void handleProfileClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 22) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        } else if (event.getSlot() == 13) {
            // The head in slot 13 names the seller; a player's own profile offers nothing to click.
            ItemStack head = event.getInventory().getItem(13);
            if (head == null || !(head.getItemMeta() instanceof SkullMeta skull)) return;
            OfflinePlayer seller = skull.getOwningPlayer();
            if (seller == null || seller.getUniqueId().equals(player.getUniqueId())) return;

            SellerProfile profile = storage.getProfile(seller.getUniqueId());
            // Right-click rates only while ratings are enabled in the config. Shift-right adds a
            // negative rating and any other right-click a positive one. Left-click toggles the
            // favourite on both the player's list and the seller's profile, and other click types
            // return before saving.
            if (event.isRightClick()) {
                if (!plugin.getPluginConfig().isRatingsEnabled()) return;
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    profile.addNegativeRating();
                } else {
                    profile.addPositiveRating();
                }
                player.sendMessage("§aThanks for rating " + seller.getName() + "!");
            } else if (!event.isLeftClick()) {
                return;
            } else if (storage.isFavoriteSeller(player.getUniqueId(), seller.getUniqueId())) {
                storage.removeFavoriteSeller(player.getUniqueId(), seller.getUniqueId());
                profile.removeFavoritedBy(player.getUniqueId());
                player.sendMessage("§eRemoved " + seller.getName() + " from your favorite sellers.");
            } else {
                storage.addFavoriteSeller(player.getUniqueId(), seller.getUniqueId());
                profile.addFavoritedBy(player.getUniqueId());
                player.sendMessage("§aAdded " + seller.getName() + " to your favorite sellers!");
            }
            plugin.saveAllData();
            // Reopens the profile by the head owner's name, so the new counts show straight away.
            guiManager.openProfile(player, seller.getName());
        }
    }

    /**
     * Slot 49 changes the trend period. Any reopening of the menu is left to cycleTrendPeriod.
     */
    private void handleTrendsClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 53) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        } else if (event.getSlot() == 49) {
            guiManager.cycleTrendPeriod(player);
        }
    }

    private void handleReportClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == 22) {
            guiManager.openMain(player, guiManager.getPlayerPage(player.getUniqueId()));
        }
    }

    /**
     * The cap is checked against the current size, so with a maximum of 10 the eleventh add is
     * refused. Adding the same listing again is not checked and makes a second entry.
     */
    private void addToWishlist(Player player, AuctionItem auction) {
        List<WishlistItem> wishlist = storage.getWishlist(player.getUniqueId());
        if (wishlist.size() >= plugin.getPluginConfig().getMaxWishlistItems()) {
            player.sendMessage("§cWishlist is full! Max " + plugin.getPluginConfig().getMaxWishlistItems() + " items.");
            return;
        }

        Map<String, Integer> enchants = new HashMap<>();
        if (auction.getItem().getItemMeta() != null && auction.getItem().getItemMeta().hasEnchants()) {
            // Stores each enchantment under the key part of its namespaced key with its level, so
            // an item with Sharpness 5 stores "sharpness" mapped to 5.
            auction.getItem().getEnchantments().forEach((e, lvl) -> enchants.put(e.getKey().getKey(), lvl));
        }
        String displayName = auction.getItem().getItemMeta() != null && auction.getItem().getItemMeta().hasDisplayName() ?
            auction.getItem().getItemMeta().getDisplayName() : "";
        WishlistItem wl = new WishlistItem(auction.getMaterial(), displayName, enchants);
        storage.addWishlistItem(player.getUniqueId(), wl);
        player.sendMessage("§aAdded §e" + GuiManager.formatMaterial(auction.getMaterial()) + " §ato your wishlist!");
        player.sendMessage("§7You'll be notified when someone lists this item.");
        plugin.saveAllData();
    }

    /**
     * Prints the listing to chat, then compares its price with the suggested market price, but
     * only if the suggestion is above zero. With price 120 and a suggestion of 100, diff is 20 and
     * it prints "20.0% above". With price 80 it prints "20.0% below", using the absolute value of
     * the formatted percent, and an equal price also goes to the "below" branch as 0.0.
     */
    private void showDetails(Player player, AuctionItem auction) {
        player.sendMessage("§6§l══════════════════════════════");
        player.sendMessage("§e" + getItemName(auction.getItem()));
        player.sendMessage("§7Seller: §f" + auction.getSellerName());
        player.sendMessage("§7Price: §6" + GuiManager.shortPrice(auction.getPrice()));
        player.sendMessage("§7Listed: §f" + GuiManager.getTimeAgo(auction.getListingTime()));
        player.sendMessage("§7Expires in: §f" + GuiManager.getTimeLeft(auction.getTimeRemaining()));
        player.sendMessage("");
        player.sendMessage("§e/ah history " + auction.getMaterial().name().toLowerCase());
        player.sendMessage("§e/ah profile " + auction.getSellerName());
        player.sendMessage("§6§l══════════════════════════════");

        double suggested = plugin.getMarketAnalytics().getSuggestedPrice(auction.getMaterial());
        if (suggested > 0) {
            double diff = auction.getPrice() - suggested;
            // Locale.ROOT keeps a dot as the decimal mark, which Double.parseDouble on the "below"
            // path needs.
            String pct = String.format(Locale.ROOT, "%.1f", (diff / suggested) * 100);
            if (diff > 0) {
                player.sendMessage("§c⚠ " + pct + "% above market average (§e" + GuiManager.shortPrice(suggested) + "§c)");
            } else {
                player.sendMessage("§a✔ " + Math.abs(Double.parseDouble(pct)) + "% below market average (§e" + GuiManager.shortPrice(suggested) + "§a)");
            }
        }
    }

    /**
     * A player who quits with the sign editor open would otherwise leave the placed sign in the
     * world, so it is turned to air here.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Block signBlock = pendingSignSearch.remove(event.getPlayer().getUniqueId());
        if (signBlock != null) {
            signBlock.setType(Material.AIR);
        }
    }

    /**
     * Prefers the item's custom display name and otherwise builds a readable name from its
     * material.
     */
    private String getItemName(ItemStack item) {
        if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        return formatMaterial(item.getType());
    }

    /**
     * Splits the enum name on underscores, capitalises each part and joins them with spaces, so
     * DIAMOND_SWORD becomes "Diamond Sword".
     */
    private String formatMaterial(Material material) {
        String[] parts = material.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase()).append(" ");
        }
        return sb.toString().trim();
    }
}
