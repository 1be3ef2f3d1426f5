package br.com.ixrozo.calculadora;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Strict draft schema and parser; rejects duplicate keys, deep input, and credentials. */
final class LocalDraftJson {
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "format", "version", "owner", "email", "workspace", "form", "editor", "baseRevision", "savedAt"));
    private static final Set<String> CREDENTIALS = new HashSet<>(Arrays.asList(
            "password", "senha", "token", "accesstoken", "refreshtoken", "idtoken", "providertoken",
            "providerrefreshtoken", "authorization", "apikey", "servicerole", "clientsecret", "secret",
            "secrets", "credential", "credentials", "cookie", "cookies", "auth", "session"));

    static final class Record {
        final String owner;
        final String json;
        final byte[] bytes;

        Record(String owner, String json, byte[] bytes) {
            this.owner = owner;
            this.json = json;
            this.bytes = bytes;
        }

        String filename() {
            return owner.toLowerCase(Locale.ROOT) + ".json";
        }
    }

    static Record validate(byte[] bytes, long limit) throws IOException {
        if (bytes.length == 0 || bytes.length > limit) throw new IOException("Draft size limit");
        final String json;
        try {
            json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException error) {
            throw new IOException("Invalid UTF-8 draft", error);
        }
        Map<String, Value> root = new Parser(json).root();
        if (!root.keySet().equals(FIELDS) || !text(root, "format").equals("atrio-local-draft")
                || !number(root, "version").equals("1")) {
            throw new IOException("Invalid draft envelope");
        }
        String owner = text(root, "owner");
        if (!validOwner(owner)) throw new IOException("Invalid draft owner");
        String email = text(root, "email");
        if (email.length() > 254 || email.indexOf('\r') >= 0 || email.indexOf('\n') >= 0
                || email.indexOf('\u0000') >= 0) throw new IOException("Invalid draft account label");
        for (String field : Arrays.asList("workspace", "form", "editor")) {
            if (root.get(field).kind != '{') throw new IOException("Invalid draft object");
        }
        Value revision = root.get("baseRevision");
        if (revision.kind != 'n') {
            if (revision.kind != '#' || !revision.text.matches("0|[1-9][0-9]{0,15}")) {
                throw new IOException("Invalid draft revision");
            }
            try {
                if (Long.parseLong(revision.text) > 9_007_199_254_740_991L) {
                    throw new IOException("Invalid draft revision");
                }
            } catch (NumberFormatException error) {
                throw new IOException("Invalid draft revision", error);
            }
        }
        String savedAt = text(root, "savedAt");
        if (!savedAt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) {
            throw new IOException("Invalid draft date");
        }
        try { Instant.parse(savedAt); } catch (Exception error) { throw new IOException("Invalid draft date", error); }
        return new Record(owner, json, bytes);
    }

    static boolean validOwner(String owner) {
        return owner.equals("guest")
                || owner.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    private static String text(Map<String, Value> root, String field) throws IOException {
        Value value = root.get(field);
        if (value == null || value.kind != 's') throw new IOException("Invalid draft field");
        return value.text;
    }

    private static String number(Map<String, Value> root, String field) throws IOException {
        Value value = root.get(field);
        if (value == null || value.kind != '#') throw new IOException("Invalid draft field");
        return value.text;
    }

    private static final class Value {
        final char kind;
        final String text;

        Value(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static final class Parser {
        final String input;
        int position;

        Parser(String input) { this.input = input; }
        IOException invalid() { return new IOException("Invalid draft JSON"); }
        void whitespace() {
            while (position < input.length() && " \t\r\n".indexOf(input.charAt(position)) >= 0) position++;
        }
        boolean take(char value) {
            whitespace();
            if (position < input.length() && input.charAt(position) == value) { position++; return true; }
            return false;
        }
        void require(char value) throws IOException { if (!take(value)) throw invalid(); }

        Map<String, Value> root() throws IOException {
            Map<String, Value> result = new LinkedHashMap<>();
            object(0, result);
            whitespace();
            if (position != input.length()) throw invalid();
            return result;
        }

        void object(int depth, Map<String, Value> target) throws IOException {
            require('{');
            Set<String> keys = new HashSet<>();
            if (take('}')) return;
            do {
                whitespace();
                String key = string();
                String normalized = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (!keys.add(key) || key.length() > 256 || CREDENTIALS.contains(normalized)) throw invalid();
                if (target != null && !FIELDS.contains(key)) throw invalid();
                require(':');
                Value value = value(depth + 1);
                if (target != null) target.put(key, value);
                if (take('}')) return;
                if (!take(',')) throw invalid();
            } while (true);
        }

        Value value(int depth) throws IOException {
            whitespace();
            if (depth > 64 || position >= input.length()) throw invalid();
            char current = input.charAt(position);
            if (current == '{') { object(depth, null); return new Value('{', null); }
            if (current == '[') {
                position++;
                if (take(']')) return new Value('[', null);
                do { value(depth + 1); if (take(']')) return new Value('[', null); } while (take(','));
                throw invalid();
            }
            if (current == '"') return new Value('s', string());
            if (current == 'n' && literal("null")) return new Value('n', null);
            if (current == 't' && literal("true")) return new Value('b', null);
            if (current == 'f' && literal("false")) return new Value('b', null);
            int start = position;
            if (current == '-') position++;
            if (position >= input.length()) throw invalid();
            if (input.charAt(position) == '0') position++;
            else if (input.charAt(position) < '1' || input.charAt(position) > '9') throw invalid();
            else { while (position < input.length() && digit(input.charAt(position))) position++; }
            if (position < input.length() && input.charAt(position) == '.') {
                position++;
                int fraction = position;
                while (position < input.length() && digit(input.charAt(position))) position++;
                if (fraction == position) throw invalid();
            }
            if (position < input.length() && (input.charAt(position) == 'e' || input.charAt(position) == 'E')) {
                position++;
                if (position < input.length() && (input.charAt(position) == '+' || input.charAt(position) == '-')) position++;
                int exponent = position;
                while (position < input.length() && digit(input.charAt(position))) position++;
                if (exponent == position) throw invalid();
            }
            if (position - start > 100) throw invalid();
            return new Value('#', input.substring(start, position));
        }

        boolean literal(String value) {
            if (!input.startsWith(value, position)) return false;
            position += value.length();
            return true;
        }

        boolean digit(char value) { return value >= '0' && value <= '9'; }

        String string() throws IOException {
            if (position >= input.length() || input.charAt(position++) != '"') throw invalid();
            StringBuilder result = new StringBuilder();
            while (position < input.length()) {
                char current = input.charAt(position++);
                if (current == '"') return result.toString();
                if (current < 0x20) throw invalid();
                if (current == '\\') {
                    if (position >= input.length()) throw invalid();
                    current = input.charAt(position++);
                    switch (current) {
                        case 'u': current = unicode(); break;
                        case '"': case '\\': case '/': break;
                        case 'b': current = '\b'; break;
                        case 'f': current = '\f'; break;
                        case 'n': current = '\n'; break;
                        case 'r': current = '\r'; break;
                        case 't': current = '\t'; break;
                        default: throw invalid();
                    }
                }
                result.append(current);
            }
            throw invalid();
        }

        char unicode() throws IOException {
            if (position + 4 > input.length()) throw invalid();
            int code = 0;
            for (int index = 0; index < 4; index++) {
                int digit = input.charAt(position++);
                if (digit >= '0' && digit <= '9') digit -= '0';
                else if (digit >= 'a' && digit <= 'f') digit -= 'a' - 10;
                else if (digit >= 'A' && digit <= 'F') digit -= 'A' - 10;
                else throw invalid();
                code = code * 16 + digit;
            }
            return (char) code;
        }
    }
}
