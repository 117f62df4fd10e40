// Stand-in for AccessTransformers' AccessTransformerList: parses access transformer files
// ("<modifier> <class> [<field>|<method><descriptor>]  # comment") and answers by plain scans.
package net.minecraftforge.accesstransformer.parser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.accesstransformer.AccessTransformer;
import net.minecraftforge.accesstransformer.Target;
import org.objectweb.asm.Type;

public class AccessTransformerList {
    private final Map<Target, AccessTransformer> accessTransformers = new HashMap<>();

    public void loadFromPath(Path path, String resourceName) throws IOException {
        for (String line : Files.readAllLines(path)) {
            int comment = line.indexOf('#');
            String[] parts = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
            if (parts.length < 2) {
                continue;
            }
            Target target = parts.length == 2
                    ? new Target(parts[1], Target.TargetType.CLASS, parts[1])
                    : new Target(parts[1], parts[2].contains("(") ? Target.TargetType.METHOD : Target.TargetType.FIELD, parts[2]);
            accessTransformers.put(target, new AccessTransformer(target, parts[0]));
        }
    }

    public boolean containsClassTarget(Type type) {
        return accessTransformers.keySet().stream().anyMatch(target -> target.getASMType().equals(type));
    }

    public Map<Target.TargetType, Map<String, AccessTransformer>> getTransformersForTarget(Type type) {
        Map<Target.TargetType, Map<String, AccessTransformer>> result = new HashMap<>();
        accessTransformers.forEach((target, transformer) -> {
            if (target.getASMType().equals(type)) {
                result.computeIfAbsent(target.getType(), ignored -> new HashMap<>()).put(target.targetName(), transformer);
            }
        });
        return result;
    }
}
