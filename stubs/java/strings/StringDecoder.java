// Stand-in for the obfuscator's string runtime (strings.StringDecoder) that hides the code's own strings.
// By the project's rules it decodes nothing: it hands back the string it is given and no plain text.
package strings;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String hidden, char key) {
        return hidden;
    }
}
