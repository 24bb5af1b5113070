/*
 * The ICS stand-in's comment card and postcards, from the "commentCard" and "postCards" parts of sample-hotel.json:
 * the card's questions and the answers sent (stored in "commentCardAnswers" when every answer is for a question of
 * the card, a rating is 1 to 5 and at least one is given), the postcard pictures and the postcards sent (stored in
 * "sentPostcards" when both addresses are e-mail addresses and the picture is one of the hotel's). The texts of
 * "cardDescriptions" join every language's descriptions. Each picture is served as a small solid-colour bitmap (every
 * byte below 0x80, so it travels as text).
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class CardEndpoints {
    private CardEndpoints() {
    }

    static void register(IcsServer ics) {
        JsonObject data = ics.data;
        for (Map.Entry<String, JsonElement> language : data.getAsJsonObject("descriptions").entrySet()) {
            JsonObject texts = language.getValue().getAsJsonObject();
            for (Map.Entry<String, JsonElement> section : data.getAsJsonObject("cardDescriptions").entrySet()) {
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
        ics.route("WSMyAccount.asmx/getCommentCards", r -> data.get("commentCard"));
        ics.route("WSMyAccount.asmx/SaveCommentCardRecorder", r -> "<Result>" + saveAnswers(data, r.body) + "</Result>");
        ics.route("WSGuestService.asmx/GetPostCard", r -> JsonParser.parseString(data.get("postCards").toString().replace("{ics}", ics.url())));
        int[] colours = {0x1D3D58, 0x64381E, 0x2E5530};
        JsonArray pictures = data.getAsJsonArray("postCards");
        for (int i = 0; i < pictures.size(); i++) {
            String bitmap = bitmap(colours[i % colours.length]);
            for (String size : new String[]{"smallImageUrl", "largeImageUrl"}) {
                ics.route(pictures.get(i).getAsJsonObject().get(size).getAsString().replace("{ics}", ""), r -> bitmap);
            }
        }
        ics.route("WSGuestService.asmx/SendPostcard", r -> {
            JsonObject card = r.json();
            boolean known = false;
            for (JsonElement e : data.getAsJsonArray("postCards")) {
                known |= e.getAsJsonObject().get("largeImageUrl").getAsString().replace("{ics}", ics.url())
                        .equals(card.get("imageUrl").getAsString());
            }
            boolean sent = known && email(card, "toEmail") && email(card, "fromEmail");
            if (sent) {
                data.getAsJsonArray("sentPostcards").add(card);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("Success", sent);
            return answer;
        });
    }

    private static boolean email(JsonObject card, String member) {
        return card.has(member) && card.get(member).getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean saveAnswers(JsonObject data, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        JsonArray questions = data.getAsJsonObject("commentCard").getAsJsonArray("questions");
        NodeList items = root.getElementsByTagName("item");
        JsonObject saved = new JsonObject();
        saved.addProperty("guestId", text(root, "GuestID"));
        JsonObject answers = new JsonObject();
        boolean answered = false;
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String answer = text(item, "CommentAnswer");
            JsonObject question = IcsServer.find(questions, "id", text(item, "CommentItemId"));
            if (question == null || (!answer.isEmpty() && !"Free Form".equals(question.get("type").getAsString())
                    && !answer.matches("[1-5]"))) {
                return false;
            }
            answered |= !answer.isEmpty();
            answers.addProperty(question.get("id").getAsString(), answer);
        }
        if (answered) {
            saved.add("answers", answers);
            data.getAsJsonArray("commentCardAnswers").add(saved);
        }
        return answered;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** A 2 x 2 24-bit BMP of the colour (0xRRGGBB, each channel below 0x80). */
    private static String bitmap(int rgb) {
        char[] pixel = {(char) (rgb & 0x7F), (char) (rgb >> 8 & 0x7F), (char) (rgb >> 16 & 0x7F)};
        StringBuilder bmp = new StringBuilder("BM");
        for (int v : new int[]{70, 0, 54, 40, 2, 2}) {
            bmp.append((char) v).append("\0\0\0");
        }
        bmp.append("\1\0\30\0\0\0\0\0\20\0\0\0").append("\0".repeat(16));
        for (int row = 0; row < 2; row++) {
            bmp.append(pixel).append(pixel).append("\0\0");
        }
        return bmp.toString();
    }
}
