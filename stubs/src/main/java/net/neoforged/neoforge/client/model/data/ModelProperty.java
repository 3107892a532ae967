package net.neoforged.neoforge.client.model.data;

/** Stand-in for NeoForge's {@code ModelProperty}: a typed key into {@link ModelData}. */
public class ModelProperty<T> {
}
