/*
 * Maps each request form to its systemFunction text, the letters of the fields it shows, and its
 * ICS service and name, from which the pull and submit paths are built. fromFunctionString finds
 * the type for a menu's function, and the visibility tests read the field letters, so one string
 * per constant decides a form's layout.
 */
package com.tornelia.icedroidplus.core.enums;

/**
 * The request forms, by the menu's systemFunction. Each names the fields its form shows
 * (O options, T ticket, P persons, H phone, S SMS, D date and time, F from/to, C comment) and its ICS paths
 * (relative to GlobalSettings.icsUrl).
 */
public enum RequestType {
    CONCIERGE("Concierge", "OHSC", "WSConcierge.asmx", "Concierge"),
    ENGINEERING("Engineering", "ODSC", "WSEngineering.asmx", "Engineering"),
    WAKE_UP_CALL("Wake-up Call", "ODS", "WSWakeUpCall.asmx", "WakeUpCall"),
    LUXURY_TRANSPORTATION("Luxury", "DFSC", "WSTransportationService.asmx", "Luxury"),
    TAXI("Taxi", "DFSC", "WSTransportationService.asmx", "Taxi"),
    RAILWAY("Railway", "DFPHS", "WSTransportationService.asmx", "Railway"),
    AIRPORT_SHUTTLE("Airport Shuttle", "DSC", "WSTransportationService.asmx", "AirportShuttle"),
    RENTAL_CAR("Rent A Car", "DSC", "WSTransportationService.asmx", "RentalCar"),
    CUSTOM_CONCIERGE("Custom Concierge", "OHSC", "WSConcierge.asmx", "CustomConcierge"),
    CUSTOM_VALET("Custom Valet", "DTS", "WSValetParking.asmx", "CustomValet"),
    MISCELLANEOUS("Custom Miscellaneous", "HSC", "WSConcierge.asmx", "Miscellaneous"),
    VALET_PARKING("Valet Parking", "DTS", "WSValetParking.asmx", "ValetParking"),
    ROOM_CLEANING("Room Cleaning", "DS", "WSHouseKeeping.asmx", "RoomCleaning"),
    TURN_DOWN("Turn Down", "DS", "WSHouseKeeping.asmx", "TurnDown"),
    PERSONAL_TRAINER("Personal Trainer", "DHSC", "WSRecreation.asmx", "PersonalTrainer"),
    GOLF("Golf", "DPHSC", "WSRecreation.asmx", "Golf"),
    RESTAURANT_RESERVATIONS("Restaurant Reservations", "DPSC", "WSDiningService.asmx", "RestaurantReservation");

    private final String function;
    private final String fields;
    private final String service;
    private final String name;

    RequestType(String function, String fields, String service, String name) {
        this.function = function;
        this.fields = fields;
        this.service = service;
        this.name = name;
    }

    /** The type of a menu's systemFunction (case-insensitive); null if none matches. */
    public static RequestType fromFunctionString(String function) {
        // Constants are compared in declaration order and the first match wins. A null function
        // matches none, since equalsIgnoreCase returns false for null.
        for (RequestType type : values()) {
            if (type.function.equalsIgnoreCase(function)) {
                return type;
            }
        }
        return null;
    }

    public String getFunction() {
        return function;
    }

    public String getName() {
        return name;
    }

    /**
     * For example, TAXI gives WSTransportationService.asmx/getTaxiInfo; several transport types
     * share that service and differ only by name.
     */
    public String getPullUrl() {
        return service + "/get" + name + "Info";
    }

    /**
     * For example, GOLF gives WSRecreation.asmx/SaveGolfRequest.
     */
    public String getSubmitUrl() {
        return service + "/Save" + name + "Request";
    }

    /**
     * Each visibility test only asks whether its letter occurs in fields, so the order of letters
     * is irrelevant. For example, VALET_PARKING's "DTS" shows date and time, ticket and SMS.
     */
    public boolean isOptionListVisible() {
        return fields.indexOf('O') >= 0;
    }

    public boolean isTicketNumberVisible() {
        return fields.indexOf('T') >= 0;
    }

    public boolean isPersonsVisible() {
        return fields.indexOf('P') >= 0;
    }

    public boolean isPhoneNumberVisible() {
        return fields.indexOf('H') >= 0;
    }

    public boolean isSmsNumberVisible() {
        return fields.indexOf('S') >= 0;
    }

    public boolean isDateTimeVisible() {
        return fields.indexOf('D') >= 0;
    }

    public boolean isFromToVisible() {
        return fields.indexOf('F') >= 0;
    }

    public boolean isCommentVisible() {
        return fields.indexOf('C') >= 0;
    }
}
