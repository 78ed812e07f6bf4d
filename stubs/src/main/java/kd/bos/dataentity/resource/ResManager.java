// Stands in for the host platform: the resource texts; returns the given text with {0}, {1}, ... filled in.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * resKey and project are ignored in this stub, while the platform uses them to look up the
     * text of the current language.
     */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
