// Stand-in for Minecraft's ResourceLocation as Oculus's mixin leaves it: validPathChar and isValidPath
// call the injected handlers, which allow A-Z in paths and refuse the path "DUMMY".
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String location) {
        int separator = location.indexOf(':');
        this.namespace = separator < 0 ? "minecraft" : location.substring(0, separator);
        this.path = location.substring(separator + 1);
    }

    public static boolean validPathChar(char value) {
        return value == '_' || value == '-' || value >= 'a' && value <= 'z' || value >= '0' && value <= '9'
                || value == '/' || value == '.' || handler$zza000$iris$allowInvalidPaths(value);
    }

    public static boolean isValidPath(String path) {
        if (handler$zzb000$iris$blockDUMMY(path)) {
            return false;
        }
        for (int index = 0; index < path.length(); index++) {
            if (!validPathChar(path.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean handler$zza000$iris$allowInvalidPaths(char value) {
        return value >= 'A' && value <= 'Z';
    }

    private static boolean handler$zzb000$iris$blockDUMMY(String path) {
        return "DUMMY".equals(path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
