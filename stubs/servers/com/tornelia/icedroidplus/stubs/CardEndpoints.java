/*
 * The ICS stand-in's comment card and post cards (the "commentCard" and "postCards" sections of the sample hotel).
 * A submitted comment card is stored in commentCard.submitted with "saved" telling whether it passed: every item is
 * a question of the card, at least one is answered, and ratings are 1 to 5. A sent post card is stored in
 * postCards.sent, passing when both emails are well-formed, the names and message are filled and the image is one of
 * the card's. The card pictures are served as small solid-colour bitmaps (every byte below 0x80, so they travel as
 * text).
 */
package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

final class CardEndpoints {
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

    private CardEndpoints() {
    }

    static void register(IcsServer ics) {
        JsonObject comment = ics.data.getAsJsonObject("commentCard");
        JsonObject post = ics.data.getAsJsonObject("postCards");
        ics.route("WSMyAccount.asmx/getCommentCards", r -> comment.get("card"));
        ics.route("WSMyAccount.asmx/SaveCommentCardRecorder", r -> "<Result>" + saveCommentCard(comment, r.body) + "</Result>");
        ics.route("WSGuestService.asmx/GetPostCard", r -> {
            JsonArray cards = new JsonArray();
            JsonElement id = r.json().get("postCardId");
            if (id != null && !id.isJsonNull() && post.getAsJsonObject("cards").has(id.getAsString())) {
                for (JsonElement e : post.getAsJsonObject("cards").getAsJsonArray(id.getAsString())) {
                    JsonObject card = e.getAsJsonObject().deepCopy();
                    card.addProperty("SmallImageUrl", ics.url() + card.get("SmallImageUrl").getAsString());
                    card.addProperty("LargeImageUrl", ics.url() + card.get("LargeImageUrl").getAsString());
                    cards.add(card);
                }
            }
            return cards;
        });
        ics.route("WSGuestService.asmx/SendPostcard", r -> {
            JsonObject sent = r.json();
            boolean valid = EMAIL.matcher(value(sent, "toEmail")).matches() && EMAIL.matcher(value(sent, "fromEmail")).matches()
                && !value(sent, "toName").isBlank() && !value(sent, "fromName").isBlank() && !value(sent, "message").isBlank()
                && isCardImage(ics.url(), post, value(sent, "imageUrl"));
            sent.addProperty("saved", valid);
            post.getAsJsonArray("sent").add(sent);
            JsonObject answer = new JsonObject();
            answer.addProperty("Success", valid);
            return answer;
        });
        for (JsonElement list : post.getAsJsonObject("cards").asMap().values()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String bitmap = bitmap(e.getAsJsonObject().get("Color").getAsString());
                ics.route(e.getAsJsonObject().get("SmallImageUrl").getAsString(), r -> bitmap);
                ics.route(e.getAsJsonObject().get("LargeImageUrl").getAsString(), r -> bitmap);
            }
        }
    }

    private static String value(JsonObject json, String member) {
        return json.has(member) && !json.get(member).isJsonNull() ? json.get(member).getAsString() : "";
    }

    private static boolean isCardImage(String base, JsonObject post, String url) {
        for (JsonElement list : post.getAsJsonObject("cards").asMap().values()) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (url.equals(base + e.getAsJsonObject().get("LargeImageUrl").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean saveCommentCard(JsonObject comment, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        JsonObject saved = new JsonObject();
        JsonObject answers = new JsonObject();
        boolean valid = true;
        boolean answered = false;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (!n.getNodeName().equals("CommentCardRecorderItems")) {
                saved.addProperty(n.getNodeName(), n.getTextContent());
                continue;
            }
            for (Node item = n.getFirstChild(); item != null; item = item.getNextSibling()) {
                Element e = (Element) item;
                String id = e.getElementsByTagName("CommentItemId").item(0).getTextContent();
                String answer = e.getElementsByTagName("CommentAnswer").item(0).getTextContent();
                JsonObject question = IcsServer.find(comment.getAsJsonObject("card").getAsJsonArray("Questions"), "Id", id);
                valid &= question != null;
                if (question != null && !answer.isEmpty()) {
                    answered = true;
                    valid &= question.get("Type").getAsString().equals("Free Form") || answer.matches("[1-5]");
                }
                answers.addProperty(id, answer);
            }
        }
        saved.add("answers", answers);
        saved.addProperty("saved", valid && answered);
        comment.getAsJsonArray("submitted").add(saved);
        return valid && answered;
    }

    /** A 2 x 2 24-bit BMP of the colour ("RRGGBB", each channel halved to stay below 0x80). */
    private static String bitmap(String rgb) {
        int c = Integer.parseInt(rgb, 16);
        char[] pixel = {(char) ((c & 0xFF) >> 1), (char) ((c >> 8 & 0xFF) >> 1), (char) ((c >> 16) >> 1)};
        StringBuilder bmp = new StringBuilder("BM");
        for (int v : new int[]{70, 0, 54, 40, 2, 2}) {
            bmp.append((char) v).append("\0\0\0");
        }
        bmp.append("\1\0\30\0").append("\0\0\0\0").append("\20\0\0\0").append("\0".repeat(16));
        for (int row = 0; row < 2; row++) {
            bmp.append(pixel).append(pixel).append("\0\0");
        }
        return bmp.toString();
    }
}
