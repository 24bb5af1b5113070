/*
 * The ICS stand-in's store endpoints (dining, spa, laundry/valet, request items, custom store): each
 * store's settings, items, option sets, menu times and remote delivery pages from the "stores"
 * section of the sample hotel, the spa's availability check against its bookings, and the orders:
 * each is checked against the store's data (known items, prices, menu hours) and stored with the
 * answer saying whether it was saved.
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StoreEndpoints {
    /** The pattern the app writes order and booking times in (UTC). */
    static final DateTimeFormatter REQUEST_TIME = DateTimeFormat.forPattern("E MMM d H:mm:ss yyyy z").withLocale(Locale.US).withZoneUTC();
    private static final DateTimeFormatter MENU_TIME = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US);

    private StoreEndpoints() {
    }

    static void register(IcsServer ics) {
        // The store's texts join every language's descriptions (keys a language already has stay).
        for (Map.Entry<String, JsonElement> language : ics.data.getAsJsonObject("descriptions").entrySet()) {
            for (Map.Entry<String, JsonElement> section : ics.data.getAsJsonObject("storeDescriptions").entrySet()) {
                JsonObject texts = language.getValue().getAsJsonObject();
                if (!texts.has(section.getKey())) {
                    texts.add(section.getKey(), new JsonObject());
                }
                for (Map.Entry<String, JsonElement> text : section.getValue().getAsJsonObject().entrySet()) {
                    if (!texts.getAsJsonObject(section.getKey()).has(text.getKey())) {
                        texts.getAsJsonObject(section.getKey()).add(text.getKey(), text.getValue());
                    }
                }
            }
        }
        JsonObject stores = ics.data.getAsJsonObject("stores");
        for (Map.Entry<String, JsonElement> entry : stores.entrySet()) {
            String service = entry.getKey() + "/";
            JsonObject store = entry.getValue().getAsJsonObject();
            ics.route(service + "getStoreInfo", r -> store.get("info"));
            ics.route(service + "getItems", r -> store.get("items"));
            ics.route(service + "getMenuTimes", r -> store.has("menuTimes") ? store.get("menuTimes") : new JsonArray());
            ics.route(service + "getRemoteDelivery", r -> store.has("remoteDelivery") ? store.get("remoteDelivery") : new JsonObject());
            ics.route(service + "getItemOptionSets", r -> {
                JsonObject request = r.json();
                for (String key : new String[] {"DiningItemId", "SpaItemId", "LaundryItemId", "StoreItemId"}) {
                    if (request.has(key) && store.getAsJsonObject("optionSets").has(request.get(key).getAsString())) {
                        return store.getAsJsonObject("optionSets").get(request.get(key).getAsString());
                    }
                }
                return new JsonArray();
            });
            ics.route(service + "SaveOrder", r -> "<Result>" + saveOrder(store, r.body) + "</Result>");
        }
        ics.route("WSSpaService.asmx/CheckActivityAvailabilityInfo",
            r -> checkAvailability(stores.getAsJsonObject("WSSpaService.asmx"), r.json()));
        ics.route("WSSystemFunction.asmx/getSMSProviders", r -> ics.data.get("smsProviders"));
    }

    /**
     * Books the spa service at the asked time when no booking of the same service overlaps it;
     * otherwise offers the next three free starts, half an hour apart.
     */
    static JsonObject checkAvailability(JsonObject spa, JsonObject request) {
        JsonObject item = IcsServer.find(spa.getAsJsonArray("items"), "ChargeCode", request.get("ChargeCode").getAsString());
        JsonObject answer = new JsonObject();
        if (item == null) {
            answer.addProperty("ReservationId", "");
            return answer;
        }
        int minutes = item.get("ServiceLength").getAsInt();
        DateTime asked = REQUEST_TIME.parseDateTime(request.get("SelectDateTime").getAsString());
        JsonArray bookings = spa.getAsJsonArray("bookings");
        if (isFree(bookings, item, asked, minutes)) {
            JsonObject booking = new JsonObject();
            booking.addProperty("ReservationId", "SPA-" + (bookings.size() + 1001));
            booking.add("ChargeCode", item.get("ChargeCode"));
            booking.addProperty("Start", asked.toString());
            booking.add("GuestName", request.get("GuestName"));
            booking.add("Email", request.get("Email"));
            booking.add("Therapist", request.get("Therapist"));
            bookings.add(booking);
            answer.add("ReservationId", booking.get("ReservationId"));
        } else {
            answer.addProperty("ReservationId", "");
            JsonArray times = new JsonArray();
            for (DateTime t = asked.plusMinutes(30); times.size() < 3; t = t.plusMinutes(30)) {
                if (isFree(bookings, item, t, minutes)) {
                    times.add(t.toString());
                }
            }
            answer.add("AvailableTimes", times);
        }
        return answer;
    }

    private static boolean isFree(JsonArray bookings, JsonObject item, DateTime start, int minutes) {
        for (JsonElement e : bookings) {
            JsonObject booking = e.getAsJsonObject();
            DateTime other = DateTime.parse(booking.get("Start").getAsString());
            if (booking.get("ChargeCode").getAsString().equals(item.get("ChargeCode").getAsString())
                    && start.isBefore(other.plusMinutes(minutes)) && other.isBefore(start.plusMinutes(minutes))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the order when every item is one of the store's, its subtotal matches the store's
     * prices (item or selected upgrade, plus the chosen modifiers, times the quantity) and, for
     * dining, its time lies in the menu hours of its day.
     */
    static boolean saveOrder(JsonObject store, String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element order = doc.getDocumentElement();
        JsonObject saved = new JsonObject();
        for (Node n = order.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getFirstChild() == null || n.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                saved.addProperty(n.getNodeName(), n.getTextContent());
            }
        }
        JsonArray items = new JsonArray();
        BigDecimal subtotal = BigDecimal.ZERO;
        boolean valid = true;
        for (Element line : children(order.getElementsByTagName("selectedItemData"))) {
            JsonObject item = IcsServer.find(store.getAsJsonArray("items"), "ItemId", text(line, "ItemId"));
            int quantity = Integer.parseInt(text(line, "ItemNum"));
            if (item == null || quantity < 1) {
                valid = false;
                continue;
            }
            BigDecimal unit = new BigDecimal(item.get("Price").getAsString());
            JsonObject upgrade = item.has("Upgrades") ? IcsServer.find(item.getAsJsonArray("Upgrades"), "UpgradeId", text(line, "selectedUpgradeId")) : null;
            if (upgrade != null) {
                unit = new BigDecimal(upgrade.get("Price").getAsString());
            }
            JsonArray sets = store.getAsJsonObject("optionSets").has(text(line, "ItemId"))
                ? store.getAsJsonObject("optionSets").getAsJsonArray(text(line, "ItemId")) : new JsonArray();
            for (Element modifier : children(line.getElementsByTagName("ModifierInfo"))) {
                unit = unit.add(modifierPrice(sets, text(modifier, "ItemId"), null));
            }
            for (Element option : children(line.getElementsByTagName("selectedOptionData"))) {
                unit = unit.add(modifierPrice(sets, null, text(option, "selectedContent")));
            }
            subtotal = subtotal.add(unit.multiply(new BigDecimal(quantity)));
            JsonObject saveLine = new JsonObject();
            saveLine.add("ItemId", item.get("ItemId"));
            saveLine.addProperty("ItemNum", quantity);
            saveLine.addProperty("instruction", text(line, "instruction"));
            items.add(saveLine);
        }
        valid &= items.size() > 0 && subtotal.compareTo(new BigDecimal(saved.get("SubTotal").getAsString())) == 0;
        if (store.has("menuTimes") && store.getAsJsonArray("menuTimes").size() > 0) {
            valid &= inMenuHours(store.getAsJsonArray("menuTimes"),
                REQUEST_TIME.parseDateTime(saved.get("RequestDateTime").getAsString()).withZone(DateTimeZone.getDefault()));
        }
        saved.add("items", items);
        saved.addProperty("saved", valid);
        store.getAsJsonArray("orders").add(saved);
        return valid;
    }

    private static BigDecimal modifierPrice(JsonArray sets, String id, String name) {
        for (JsonElement set : sets) {
            for (JsonElement m : set.getAsJsonObject().getAsJsonArray("Modifiers")) {
                JsonObject modifier = m.getAsJsonObject();
                if (modifier.get(id != null ? "ModifierId" : "ModifierName").getAsString().equals(id != null ? id : name)) {
                    return new BigDecimal(modifier.get("Price").getAsString());
                }
                if (modifier.has("OptionSets")) {
                    BigDecimal nested = modifierPrice(modifier.getAsJsonArray("OptionSets"), id, name);
                    if (nested.signum() != 0) {
                        return nested;
                    }
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /** A weekday's own hours decide for that day; "DAILY" hours apply to the other days. */
    static boolean inMenuHours(JsonArray menuTimes, DateTime time) {
        String day = time.dayOfWeek().getAsText(Locale.US).toUpperCase(Locale.US);
        JsonObject hours = IcsServer.find(menuTimes, "Period", day);
        if (hours == null) {
            hours = IcsServer.find(menuTimes, "Period", "DAILY");
        }
        if (hours == null) {
            return false;
        }
        LocalTime at = time.toLocalTime();
        return !at.isBefore(MENU_TIME.parseLocalTime(hours.get("StartTime").getAsString()))
            && !at.isAfter(MENU_TIME.parseLocalTime(hours.get("EndTime").getAsString()));
    }

    private static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(tag)) {
                return n.getTextContent();
            }
        }
        return "";
    }

    private static Iterable<Element> children(org.w3c.dom.NodeList list) {
        java.util.List<Element> elements = new java.util.ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            elements.add((Element) list.item(i));
        }
        return elements;
    }
}
