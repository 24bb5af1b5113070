/*
 * The ICS stand-in's endpoints of the main screens: the main menu, the sub-menus (local attractions, recreation,
 * transportation, housekeeping, dining, the links menus), the information pages and the activity records, from the
 * "menus", "pages" and "activity" parts of sample-hotel.json. "{ics}" in the data stands for the server's address.
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class MenuEndpoints {
    private MenuEndpoints() {
    }

    static void register(IcsServer ics) {
        JsonObject menus = ics.data.getAsJsonObject("menus");
        JsonObject pages = ics.data.getAsJsonObject("pages");
        menu(ics, "WSGuestService.asmx/getUserMainMenus", "main");
        menu(ics, "WSGuestService.asmx/getUserLAMenus", "localAttractions");
        menu(ics, "WSGuestService.asmx/getUserRecreationMenus", "recreation");
        menu(ics, "WSTransportationService.asmx/getUserTransportationMenus", "transportation");
        menu(ics, "WSHouseKeeping.asmx/getUserTopMenus", "housekeeping");
        menu(ics, "WSDiningService.asmx/getUserRestaurantMenus", "dining");
        // a links menu is chosen by its own id, or by the menu it was opened from
        ics.route("WSPartners.asmx/getUserPartnerMenus", r -> {
            JsonObject links = menus.getAsJsonObject("links");
            String id = value(r.json(), "mainMenuId");
            return withAddress(ics, links.get(id != null && links.has(id) ? id : value(r.json(), "menuId")));
        });
        ics.route("WSGuestService.asmx/getHotelInfo", r -> withAddress(ics, pages.get("hotel")));
        for (String path : new String[]{"WSGuestService.asmx/getLASectionInfo", "WSGuestService.asmx/getRecreationSectionInfo"}) {
            ics.route(path, r -> withAddress(ics, pages.get(value(r.json(), "sectionId"))));
        }
        ics.route("WSDiningService.asmx/getRestaurantById", r -> withAddress(ics, pages.get(value(r.json(), "restaurantId"))));
        ics.route("WSGuestService.asmx/recordActivity", r -> {
            ics.data.getAsJsonArray("activity").add(r.json());
            JsonObject answer = new JsonObject();
            answer.addProperty("Success", true);
            return answer;
        });
    }

    private static void menu(IcsServer ics, String path, String name) {
        ics.route(path, r -> withAddress(ics, ics.data.getAsJsonObject("menus").get(name)));
    }

    private static String value(JsonObject request, String member) {
        return request.has(member) && !request.get(member).isJsonNull() ? request.get(member).getAsString() : null;
    }

    private static JsonElement withAddress(IcsServer ics, JsonElement element) {
        return element == null ? null : JsonParser.parseString(element.toString().replace("{ics}", ics.url()));
    }
}
