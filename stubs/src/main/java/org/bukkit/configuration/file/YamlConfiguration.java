// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** An item is written as "!item DIAMOND x3". */
    private static final Tag ITEM = new Tag("!item");

    @Override
    public String saveToString() {
        return yaml().dump(root);
    }

    /** Reads the file; a missing or broken one gives an empty configuration, as on a server. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (yaml().load(reader) instanceof Map<?, ?> map) config.root = (Map<String, Object>) map;
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Representer representer = new Representer(options) {
            {
                // This stub writes an item as one tagged scalar, while Bukkit saves an ItemStack
                // as a map of its serialized fields.
                representers.put(ItemStack.class, item -> representScalar(ITEM, item.toString()));
            }
        };
        SafeConstructor constructor = new SafeConstructor(new LoaderOptions()) {
            {
                yamlConstructors.put(ITEM, new AbstractConstruct() {
                    @Override
                    public Object construct(Node node) {
                        String[] item = ((ScalarNode) node).getValue().split(" x");
                        return new ItemStack(item[0], Integer.parseInt(item[1]));
                    }
                });
            }
        };
        return new Yaml(constructor, representer, options);
    }
}
