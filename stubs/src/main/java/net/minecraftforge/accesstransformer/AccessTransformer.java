// Stand-in for AccessTransformers' AccessTransformer: the access a line gives its target.
package net.minecraftforge.accesstransformer;

public record AccessTransformer(Target target, String modifier) {
    public Target getTarget() {
        return target;
    }
}
