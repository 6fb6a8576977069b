// Stand-in for the obfuscator's string runtime (kkkkkk.nkkkkk) that hides WifiPke's strings.
// By the project's rules it decodes nothing: it hands back the string it is given and no plain text.
package kkkkkk;

public final class nkkkkk {

    private nkkkkk() {
    }

    public static String bьььььь(String hidden, char key) {
        return hidden;
    }
}
