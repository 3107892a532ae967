package net.neoforged.fml;

/** Stand-in for NeoForge's {@code ModContainer}: a loaded mod. */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
}
