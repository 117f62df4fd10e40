// Stand-in for AccessTransformers' targets: a class, field or method named in an access transformer line.
package net.minecraftforge.accesstransformer;

import org.objectweb.asm.Type;

public record Target(String className, TargetType type, String targetName) {
    public Type getASMType() {
        return Type.getObjectType(className.replace('.', '/'));
    }

    public TargetType getType() {
        return type;
    }

    public enum TargetType {
        CLASS, FIELD, METHOD
    }
}
