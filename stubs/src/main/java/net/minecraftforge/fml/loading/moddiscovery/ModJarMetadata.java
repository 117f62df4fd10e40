// Stand-in for FML's ModJarMetadata: the module descriptor of a mod jar, from its SecureJar's packages.
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import java.lang.module.ModuleDescriptor;

public class ModJarMetadata {
    private final SecureJar jar;
    private final String name;
    private final String version;

    public ModJarMetadata(SecureJar jar, String name, String version) {
        this.jar = jar;
        this.name = name;
        this.version = version;
    }

    public String name() {
        return name;
    }

    public String version() {
        return version;
    }

    public ModuleDescriptor descriptor() {
        return ModuleDescriptor.newAutomaticModule(name).version(version).packages(jar.getPackages()).build();
    }
}
