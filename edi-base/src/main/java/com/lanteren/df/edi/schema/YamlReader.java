package com.lanteren.df.edi.schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Reads schemas written in the YAML schema form that the README documents. A schema is a map
 * with these keys:
 * <ul>
 * <li>form: X12 or EDIFACT; version: the X12 version ("005010") or EDIFACT version and release
 *     ("D96A");
 * <li>elements: list of { id, name, type, min, max }, types AN ID A DT TM R N N0..N9 and
 *     EDIFACT's a n an (N is N0; R and n are decimals with an explicit mark);
 * <li>composites: list of { id, name, values }, values a list of { element, usage, count };
 * <li>segments: list of { id, name, values }, values in position order from 01, each
 *     { element: id } or { composite: id } with usage and count;
 * <li>structures: list of { id, name, group (X12 functional group), data }, data the segments
 *     { segment, position, usage, count, key } and loops { loop, position, usage, count, key,
 *     data } between the envelope header and trailer, in order.
 * </ul>
 * Usage is M, O, C or U (default O); count is a number (default 1) or ">1" for any number; key
 * overrides the map key (the segment tag or loop id). Plain scalars are read as text, so numbers
 * with leading zeros keep them. Values of a segment are keyed by tag and two-digit position
 * ("BEG01"), components of a composite by that key and two more digits ("REF0401").
 */
public class YamlReader {

  /**
   * Opens a schema: the file at each base path joined with the path, else the class path resource
   * of that path.
   * @throws IOException when neither is found
   */
  public InputStream findSchema(String path, String[] basePaths) throws IOException {
    for (String base : basePaths) {
      File file = new File(base + path);
      if (file.isFile()) {
        return new FileInputStream(file);
      }
    }
    String resource = path.replace(File.separatorChar, '/');
    if (!resource.startsWith("/")) {
      resource = "/" + resource;
    }
    InputStream is = YamlReader.class.getResourceAsStream(resource);
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (is == null && loader != null) {
      is = loader.getResourceAsStream(resource.substring(1));
    }
    if (is == null) {
      throw new IOException("Schema not found: " + path);
    }
    return is;
  }

  /**
   * Reads a schema from YAML text. An X12 structure must name its functional group.
   * @param basePaths not used: a schema in this form names no other files
   */
  public EdiSchema loadYaml(Reader reader, String[] basePaths) throws IOException {
    // Only nulls are resolved implicitly; every other plain scalar stays text.
    Resolver resolver = new Resolver() {
      @Override
      protected void addImplicitResolvers() {
        addImplicitResolver(Tag.NULL, EMPTY, null);
        addImplicitResolver(Tag.NULL, NULL, "~nN\0");
      }
    };
    LoaderOptions options = new LoaderOptions();
    DumperOptions dumper = new DumperOptions();
    Yaml yaml = new Yaml(new SafeConstructor(options), new Representer(dumper), dumper, options,
      resolver);
    Map<?,?> root = asMap(yaml.load(reader), "schema");
    EdiSchema.EdiForm form;
    try {
      form = EdiSchema.convertEdiForm(required(root, "form"));
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage());
    }
    EdiSchemaVersion version = new EdiSchemaVersion(form, required(root, "version"));

    Map<String, EdiSchema.Element> elements = new HashMap<String, EdiSchema.Element>();
    for (Map<?,?> map : list(root, "elements")) {
      String id = required(map, "id");
      String type = required(map, "type");
      elements.put(id, new EdiSchema.Element(id, text(map, "name", id), elementType(type),
        decimals(type), number(map, "min", 1), number(map, "max", 1)));
    }
    Map<String, Map<?,?>> composites = new HashMap<String, Map<?,?>>();
    for (Map<?,?> map : list(root, "composites")) {
      composites.put(required(map, "id"), map);
    }
    Map<String, EdiSchema.Segment> segments = new HashMap<String, EdiSchema.Segment>();
    for (Map<?,?> map : list(root, "segments")) {
      String id = required(map, "id");
      segments.put(id, new EdiSchema.Segment(id, text(map, "name", id),
        components(id, list(map, "values"), elements, composites)));
    }
    Map<String, EdiSchema.Structure> structures = new LinkedHashMap<String, EdiSchema.Structure>();
    for (Map<?,?> map : list(root, "structures")) {
      String id = required(map, "id");
      structures.put(id, new EdiSchema.Structure(id, text(map, "name", id),
        (form == EdiSchema.EdiForm.X12) ? required(map, "group") : text(map, "group", null),
        items(list(map, "data"), segments)));
    }
    return new EdiSchema(version, structures);
  }

  /** Builds the values of a segment or composite, keyed by its key and two-digit position. */
  private List<EdiSchema.SegmentComponent> components(String key, List<Map<?,?>> values,
      Map<String, EdiSchema.Element> elements, Map<String, Map<?,?>> composites)
      throws IOException {
    List<EdiSchema.SegmentComponent> comps = new ArrayList<EdiSchema.SegmentComponent>();
    int position = 0;
    for (Map<?,?> map : values) {
      position++;
      String compKey = key + String.format("%02d", position);
      EdiSchema.Usage usage = usage(map);
      int count = count(map);
      if (map.containsKey("composite")) {
        String ref = required(map, "composite");
        Map<?,?> def = composites.get(ref);
        if (def == null) {
          throw new IOException("Unknown composite " + ref + " in " + key);
        }
        EdiSchema.Composite composite = new EdiSchema.Composite(ref, text(def, "name", ref),
          components(compKey, list(def, "values"), elements, composites));
        comps.add(new EdiSchema.CompositeComponent(composite, compKey, position, usage, count));
      } else {
        String ref = required(map, "element");
        EdiSchema.Element element = elements.get(ref);
        if (element == null) {
          throw new IOException("Unknown element " + ref + " in " + key);
        }
        comps.add(new EdiSchema.ElementComponent(element, compKey, position, usage, count));
      }
    }
    return comps;
  }

  /** Builds the segment and loop uses of a structure or loop. */
  private List<EdiSchema.StructureComponent> items(List<Map<?,?>> data,
      Map<String, EdiSchema.Segment> segments) throws IOException {
    List<EdiSchema.StructureComponent> items = new ArrayList<EdiSchema.StructureComponent>();
    for (Map<?,?> map : data) {
      String position = text(map, "position", "");
      if (map.containsKey("loop")) {
        String id = required(map, "loop");
        List<EdiSchema.StructureComponent> loopItems = items(list(map, "data"), segments);
        if (loopItems.isEmpty()) {
          throw new IOException("Empty loop " + id);
        }
        items.add(new EdiSchema.LoopComponent(id, text(map, "key", id), position, usage(map),
          count(map), loopItems));
      } else {
        String tag = required(map, "segment");
        EdiSchema.Segment segment = segments.get(tag);
        if (segment == null) {
          throw new IOException("Unknown segment " + tag);
        }
        items.add(new EdiSchema.ReferenceComponent(segment, text(map, "key", tag), position,
          usage(map), count(map)));
      }
    }
    return items;
  }

  private static EdiSchema.ElementType elementType(String type) throws IOException {
    if (type.equals("AN") || type.equals("an")) {
      return EdiSchema.ElementType.ALPHANUMERIC;
    } else if (type.equals("ID")) {
      return EdiSchema.ElementType.ID;
    } else if (type.equals("A") || type.equals("a")) {
      return EdiSchema.ElementType.ALPHA;
    } else if (type.equals("DT")) {
      return EdiSchema.ElementType.DATE;
    } else if (type.equals("TM")) {
      return EdiSchema.ElementType.TIME;
    } else if (type.equals("R") || type.equals("n")) {
      return EdiSchema.ElementType.REAL;
    } else if (type.matches("N[0-9]?")) {
      return EdiSchema.ElementType.NUMBER;
    }
    throw new IOException("Unknown element type " + type);
  }

  /** Implied decimal places of an N type. */
  private static int decimals(String type) {
    return type.matches("N[0-9]") ? type.charAt(1) - '0' : 0;
  }

  private static EdiSchema.Usage usage(Map<?,?> map) throws IOException {
    try {
      return EdiSchema.Usage.fromCode(text(map, "usage", "O"));
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** Count of a use: 1 by default, 0 for ">1" (any number). */
  private static int count(Map<?,?> map) throws IOException {
    return ">1".equals(text(map, "count", null)) ? 0 : number(map, "count", 1);
  }

  private static int number(Map<?,?> map, String key, int dflt) throws IOException {
    String text = text(map, key, null);
    try {
      return (text == null) ? dflt : Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      throw new IOException("Not a number for " + key + ": " + text);
    }
  }

  /** Text of a value, or the default when absent. */
  private static String text(Map<?,?> map, String key, String dflt) {
    Object value = map.get(key);
    return (value == null) ? dflt : value.toString();
  }

  /** Text of a value that must be present. */
  private static String required(Map<?,?> map, String key) throws IOException {
    Object value = map.get(key);
    if (value == null) {
      throw new IOException("Missing " + key + " in " + map);
    }
    return value.toString();
  }

  /** A list of maps under a key, empty when absent. */
  private static List<Map<?,?>> list(Map<?,?> map, String key) throws IOException {
    Object value = map.get(key);
    if (value == null) {
      return Collections.emptyList();
    }
    if (!(value instanceof List)) {
      throw new IOException("Expected a list for " + key);
    }
    List<Map<?,?>> maps = new ArrayList<Map<?,?>>();
    for (Object item : (List<?>)value) {
      maps.add(asMap(item, key));
    }
    return maps;
  }

  private static Map<?,?> asMap(Object value, String what) throws IOException {
    if (!(value instanceof Map)) {
      throw new IOException("Expected a map for " + what);
    }
    return (Map<?,?>)value;
  }
} // end of class YamlReader
