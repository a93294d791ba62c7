package com.redis.rdi.models.serializers;

import com.redis.rdi.models.OpCode;
import com.redis.rdi.models.SourceType;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;

/**
 * Common utility class for serializing and deserializing various types to/from binary format.
 * <p>
 * All methods are static.
 */
public final class TypeSerializerUtils {

  // Type identifiers written before each generic object value
  static final byte NULL_TYPE = 0;
  /**
   * These identifiers are stored in the serialized bytes, so changing one makes earlier data
   * unreadable or read as the wrong type. A new type needs an unused value, and matching cases in
   * serializeObject, deserializeObject and copyObject.
   */
  static final byte STRING_TYPE = 1;
  static final byte INTEGER_TYPE = 2;
  static final byte LONG_TYPE = 3;
  static final byte DOUBLE_TYPE = 4;
  static final byte FLOAT_TYPE = 5;
  static final byte BOOLEAN_TYPE = 6;
  static final byte SHORT_TYPE = 7;
  static final byte BYTE_TYPE = 8;
  static final byte BIGDECIMAL_TYPE = 9;
  static final byte ENUM_TYPE = 10;
  static final byte MAP_TYPE = 20;
  static final byte LIST_TYPE = 21;

  // Private constructor to prevent instantiation
  private TypeSerializerUtils() {
    // Utility class - no instantiation
  }

  // ==================== String Serialization ====================

  /**
   * Serializes a nullable string.
   *
   * @param str    the string to serialize (may be null)
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeString(final String str, final DataOutputView target) throws IOException {
    // Every nullable value here starts with a presence flag, and the value follows only when the
    // flag is true. writeUTF uses modified UTF-8 with a two-byte length, so a string whose
    // encoding exceeds 65535 bytes fails with UTFDataFormatException.
    if (str == null) {
      target.writeBoolean(false);
    } else {
      target.writeBoolean(true);
      target.writeUTF(str);
    }
  }

  /**
   * Deserializes a nullable string.
   *
   * @param source the input view to read from
   * @return the deserialized string (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static String deserializeString(final DataInputView source) throws IOException {
    if (source.readBoolean()) {
      return source.readUTF();
    } else {
      return null;
    }
  }

  /**
   * Copies a nullable string from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copyString(final DataInputView source, final DataOutputView target) throws IOException {
    // Each copy method must read exactly what the matching serialize method wrote, in the same
    // order. The stream has no other framing, so one byte off misaligns every field after it.
    final boolean hasValue = source.readBoolean();
    target.writeBoolean(hasValue);
    if (hasValue) {
      target.writeUTF(source.readUTF());
    }
  }

  // ==================== Instant Serialization ====================

  /**
   * Serializes a nullable Instant timestamp.
   *
   * @param instant the instant to serialize (may be null)
   * @param target  the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeInstant(final Instant instant, final DataOutputView target) throws IOException {
    if (instant == null) {
      target.writeBoolean(false);
    } else {
      target.writeBoolean(true);
      // Written as 8 bytes of epoch seconds and 4 bytes of nanoseconds. Example: 1.5 seconds after
      // the epoch is stored as 1 and 500000000.
      target.writeLong(instant.getEpochSecond());
      target.writeInt(instant.getNano());
    }
  }

  /**
   * Deserializes a nullable Instant timestamp.
   *
   * @param source the input view to read from
   * @return the deserialized instant (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static Instant deserializeInstant(final DataInputView source) throws IOException {
    if (source.readBoolean()) {
      final long epochSecond = source.readLong();
      final int nano = source.readInt();
      return Instant.ofEpochSecond(epochSecond, nano);
    } else {
      return null;
    }
  }

  /**
   * Copies a nullable Instant timestamp from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copyInstant(final DataInputView source, final DataOutputView target) throws IOException {
    final boolean hasValue = source.readBoolean();
    target.writeBoolean(hasValue);
    if (hasValue) {
      target.writeLong(source.readLong());
      target.writeInt(source.readInt());
    }
  }

  // ==================== OpCode Serialization ====================

  /**
   * Serializes a nullable OpCode enum by its string value.
   *
   * @param opCode the operation code to serialize (may be null)
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeOpCode(final OpCode opCode, final DataOutputView target) throws IOException {
    if (opCode == null) {
      target.writeBoolean(false);
    } else {
      target.writeBoolean(true);
      // The OpCode is written by getValue, not name, so deserializeOpCode must resolve it with
      // fromString. Changing either value mapping breaks stored data.
      target.writeUTF(opCode.getValue());
    }
  }

  /**
   * Deserializes a nullable OpCode enum from its string value.
   *
   * @param source the input view to read from
   * @return the deserialized operation code (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static OpCode deserializeOpCode(final DataInputView source) throws IOException {
    if (source.readBoolean()) {
      final String opCodeValue = source.readUTF();
      return OpCode.fromString(opCodeValue);
    } else {
      return null;
    }
  }

  /**
   * Copies a nullable OpCode enum from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copyOpCode(final DataInputView source, final DataOutputView target) throws IOException {
    final boolean hasValue = source.readBoolean();
    target.writeBoolean(hasValue);
    if (hasValue) {
      // Copy the string value directly without resolving the enum
      target.writeUTF(source.readUTF());
    }
  }

  // ==================== SourceType Serialization ====================

  /**
   * Serializes a nullable SourceType enum by its name.
   *
   * @param sourceType the source type to serialize (may be null)
   * @param target     the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeSourceType(final SourceType sourceType, final DataOutputView target) throws IOException {
    if (sourceType == null) {
      target.writeBoolean(false);
    } else {
      target.writeBoolean(true);
      // Stored by constant name, so renaming a SourceType constant makes earlier data fail to
      // read.
      target.writeUTF(sourceType.name());
    }
  }

  /**
   * Deserializes a nullable SourceType enum from its name.
   *
   * @param source the input view to read from
   * @return the deserialized source type (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static SourceType deserializeSourceType(final DataInputView source) throws IOException {
    if (source.readBoolean()) {
      // An unknown name makes valueOf throw IllegalArgumentException, not IOException.
      return SourceType.valueOf(source.readUTF());
    } else {
      return null;
    }
  }

  /**
   * Copies a nullable SourceType enum from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copySourceType(final DataInputView source, final DataOutputView target) throws IOException {
    final boolean hasValue = source.readBoolean();
    target.writeBoolean(hasValue);
    if (hasValue) {
      // Copy the string value directly without resolving the enum
      target.writeUTF(source.readUTF());
    }
  }

  // ==================== Map Serialization ====================

  /**
   * Serializes a nullable Map with string keys and Object values.
   *
   * @param map    the map to serialize (may be null)
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeMap(final Map<String, Object> map, final DataOutputView target) throws IOException {
    if (map == null) {
      target.writeBoolean(false);
      return;
    }

    target.writeBoolean(true);
    // Example: a HashMap {"a"=1} is written after the flag as the UTF class name
    // "java.util.HashMap", the int 1, the UTF key "a", the type byte 2, and the int 1.
    writeMap(map, target);
  }

  /**
   * Deserializes a nullable Map with string keys and Object values.
   *
   * @param source the input view to read from
   * @return the deserialized map (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static Map<String, Object> deserializeMap(final DataInputView source) throws IOException {
    if (!source.readBoolean()) {
      return null;
    }

    return readMap(source);
  }

  /**
   * Copies a nullable Map from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copyMap(final DataInputView source, final DataOutputView target) throws IOException {
    final boolean hasMap = source.readBoolean();
    target.writeBoolean(hasMap);
    if (!hasMap) {
      return;
    }

    copyMapContents(source, target);
  }

  /**
   * Deep copies a Map and all its nested values.
   * <p>
   * The concrete type is obtained using {@code getClass().getName()} and recreated
   * via reflection if possible, otherwise a HashMap is used.
   *
   * @param <M> the specific Map type (extends Map&lt;String, Object&gt;)
   * @param map the map to copy
   * @return a deep copy of the map
   */
  @SuppressWarnings("unchecked")
  public static <M extends Map<String, Object>> M copyMap(final M map) {
    if (map == null) {
      return null;
    }
    // If the concrete class cannot be recreated, the copy is a HashMap. A caller that binds M to a
    // narrower class then gets a ClassCastException where it assigns the result.
    return (M) copyMapValue(map);
  }

  // ==================== List Serialization ====================

  /**
   * Serializes a nullable List of Objects.
   *
   * @param list   the list to serialize (may be null)
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeList(final List<Object> list, final DataOutputView target) throws IOException {
    if (list == null) {
      target.writeBoolean(false);
      return;
    }

    target.writeBoolean(true);
    writeList(list, target);
  }

  /**
   * Deserializes a nullable List of Objects.
   *
   * @param source the input view to read from
   * @return the deserialized list (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static List<Object> deserializeList(final DataInputView source) throws IOException {
    if (!source.readBoolean()) {
      return null;
    }

    return readList(source);
  }

  /**
   * Copies a nullable List from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copyList(final DataInputView source, final DataOutputView target) throws IOException {
    final boolean hasList = source.readBoolean();
    target.writeBoolean(hasList);
    if (!hasList) {
      return;
    }

    copyListContents(source, target);
  }

  /**
   * Deep copies a List and all its nested values.
   * <p>
   * The concrete type is obtained using {@code getClass().getName()} and recreated
   * via reflection if possible, otherwise an ArrayList is used.
   *
   * @param <L>  the specific List type (extends List&lt;Object&gt;)
   * @param list the list to copy
   * @return a deep copy of the list
   */
  @SuppressWarnings("unchecked")
  public static <L extends List<Object>> L copyList(final L list) {
    if (list == null) {
      return null;
    }
    return (L) copyListValue(list);
  }

  // ==================== List<String> Serialization ====================

  /**
   * Serializes a nullable List of Strings.
   * <p>
   * This is an optimized serialization for String lists that stores the size
   * followed by UTF strings, without type information overhead.
   *
   * @param list   the list to serialize (may be null)
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void serializeStringList(final List<String> list, final DataOutputView target) throws IOException {
    if (list == null) {
      target.writeBoolean(false);
      return;
    }

    target.writeBoolean(true);
    // This format has no class name and no type bytes, so it cannot be read with deserializeList
    // or the other way round.
    target.writeInt(list.size());
    for (final String item : list) {
      target.writeUTF(item);
    }
  }

  /**
   * Deserializes a nullable List of Strings.
   *
   * @param source the input view to read from
   * @return the deserialized list (may be null)
   * @throws IOException if an I/O error occurs
   */
  public static List<String> deserializeStringList(final DataInputView source) throws IOException {
    if (!source.readBoolean()) {
      return null;
    }

    final int size = source.readInt();
    // Always read back as an ArrayList, whatever list class was written.
    final List<String> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      list.add(source.readUTF());
    }
    return list;
  }

  /**
   * Copies a nullable List of Strings from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs
   */
  public static void copyStringList(final DataInputView source, final DataOutputView target) throws IOException {
    final boolean hasList = source.readBoolean();
    target.writeBoolean(hasList);
    if (!hasList) {
      return;
    }

    final int size = source.readInt();
    target.writeInt(size);
    for (int i = 0; i < size; i++) {
      target.writeUTF(source.readUTF());
    }
  }

  // ==================== Generic Object Serialization ====================

  /**
   * Serializes an Object with type information.
   * <p>
   * Type identifiers:
   * <ul>
   *   <li>0 = null</li>
   *   <li>1 = String</li>
   *   <li>2 = Integer</li>
   *   <li>3 = Long</li>
   *   <li>4 = Double</li>
   *   <li>5 = Float</li>
   *   <li>6 = Boolean</li>
   *   <li>7 = Short</li>
   *   <li>8 = Byte</li>
   *   <li>9 = BigDecimal</li>
   *   <li>10 = Enum</li>
   *   <li>20 = Map</li>
   *   <li>21 = List</li>
   * </ul>
   *
   * @param obj    the object to serialize (may be null)
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs or type is unsupported
   */
  public static void serializeObject(final Object obj, final DataOutputView target) throws IOException {
    if (obj == null) {
      target.writeByte(NULL_TYPE);
    } else if (obj instanceof String str) {
      target.writeByte(STRING_TYPE);
      target.writeUTF(str);
    } else if (obj instanceof Integer i) {
      target.writeByte(INTEGER_TYPE);
      target.writeInt(i);
    } else if (obj instanceof Long l) {
      target.writeByte(LONG_TYPE);
      target.writeLong(l);
    } else if (obj instanceof Double d) {
      target.writeByte(DOUBLE_TYPE);
      target.writeDouble(d);
    } else if (obj instanceof Float f) {
      target.writeByte(FLOAT_TYPE);
      target.writeFloat(f);
    } else if (obj instanceof Boolean b) {
      target.writeByte(BOOLEAN_TYPE);
      target.writeBoolean(b);
    } else if (obj instanceof Short s) {
      target.writeByte(SHORT_TYPE);
      target.writeShort(s);
    } else if (obj instanceof Byte b) {
      target.writeByte(BYTE_TYPE);
      target.writeByte(b);
    } else if (obj instanceof BigDecimal bd) {
      target.writeByte(BIGDECIMAL_TYPE);
      writeBigDecimal(bd, target);
    } else if (obj instanceof Enum<?> e) {
      target.writeByte(ENUM_TYPE);
      writeEnum(e, target);
    } else if (obj instanceof Map<?, ?> map) {
      // Only String keys are supported. A map with another key type fails in writeMap with
      // ClassCastException, not IOException.
      target.writeByte(MAP_TYPE);
      @SuppressWarnings("unchecked")
      final Map<String, Object> stringObjectMap = (Map<String, Object>) map;
      writeMap(stringObjectMap, target);
    } else if (obj instanceof List<?> list) {
      target.writeByte(LIST_TYPE);
      @SuppressWarnings("unchecked")
      final List<Object> objectList = (List<Object>) list;
      writeList(objectList, target);
    } else {
      // Values of any other type end here, including other Number types such as BigInteger and
      // including Character.
      throw new IOException("Unsupported type for serialization: " + obj.getClass().getName());
    }
  }

  /**
   * Deserializes an Object with type information.
   *
   * @param source the input view to read from
   * @return the deserialized object (may be null)
   * @throws IOException if an I/O error occurs or type is unknown
   */
  public static Object deserializeObject(final DataInputView source) throws IOException {
    final byte type = source.readByte();
    final Object result;

    // Because the switch value is assigned to an Object, each arm is boxed as its own type. An
    // INTEGER_TYPE value comes back as Integer and a BYTE_TYPE value as Byte, not promoted to a
    // common numeric type, so the round trip keeps the exact wrapper class.
    result = switch (type) {
      case NULL_TYPE -> null;
      case STRING_TYPE -> source.readUTF();
      case INTEGER_TYPE -> source.readInt();
      case LONG_TYPE -> source.readLong();
      case DOUBLE_TYPE -> source.readDouble();
      case FLOAT_TYPE -> source.readFloat();
      case BOOLEAN_TYPE -> source.readBoolean();
      case SHORT_TYPE -> source.readShort();
      // The byte is boxed to Byte, matching what serializeObject accepted.
      case BYTE_TYPE -> source.readByte();
      case BIGDECIMAL_TYPE -> readBigDecimal(source);
      case ENUM_TYPE -> readEnum(source);
      case MAP_TYPE -> readMap(source);
      case LIST_TYPE -> readList(source);
      default -> throw new IOException("Unknown type identifier: " + type);
    };

    return result;
  }

  /**
   * Copies an Object with type information from source to target.
   *
   * @param source the input view to read from
   * @param target the output view to write to
   * @throws IOException if an I/O error occurs or type is unknown
   */
  public static void copyObject(final DataInputView source, final DataOutputView target) throws IOException {
    final byte type = source.readByte();
    // The type byte is forwarded before its payload so the target has the same layout the reader
    // expects.
    target.writeByte(type);

    switch(type) {
      case NULL_TYPE -> {
        // Null value - no additional data
      }
      case STRING_TYPE -> target.writeUTF(source.readUTF());
      case INTEGER_TYPE -> target.writeInt(source.readInt());
      case LONG_TYPE -> target.writeLong(source.readLong());
      case DOUBLE_TYPE -> target.writeDouble(source.readDouble());
      case FLOAT_TYPE -> target.writeFloat(source.readFloat());
      case BOOLEAN_TYPE -> target.writeBoolean(source.readBoolean());
      case SHORT_TYPE -> target.writeShort(source.readShort());
      case BYTE_TYPE -> target.writeByte(source.readByte());
      case BIGDECIMAL_TYPE -> copyBigDecimal(source, target);
      case ENUM_TYPE -> copyEnum(source, target);
      // No presence flag precedes nested contents, because a non-null type byte already implies a
      // value. This recurses through copyObject for each nested value.
      case MAP_TYPE -> copyMapContents(source, target);
      case LIST_TYPE -> copyListContents(source, target);
      default -> throw new IOException("Unknown type identifier: " + type);
    }
  }

  /**
   * Copies an Object value (for deep copy operations).
   *
   * @param obj the object to copy
   * @return the same object, or a deep copy for Map/List
   */
  public static Object copyObjectValue(final Object obj) {
    if (obj == null) {
      return null;
    } else if (obj instanceof Map<?, ?> map) {
      @SuppressWarnings("unchecked")
      final Map<String, Object> stringObjectMap = (Map<String, Object>) map;
      return copyMapValue(stringObjectMap);
    } else if (obj instanceof List<?> list) {
      @SuppressWarnings("unchecked")
      final List<Object> objectList = (List<Object>) list;
      return copyListValue(objectList);
    } else {
      // Immutable types (String, Number, Boolean, etc.) can be shared
      return obj;
    }
  }

  // ==================== Helper Methods ====================

  /**
   * Writes a BigDecimal value.
   */
  private static void writeBigDecimal(final BigDecimal decimal, final DataOutputView target) throws IOException {
    // Example: 12.34 is written as scale 2, length 2, then the bytes 0x04 0xD2, which are the
    // two's-complement form of 1234. The scale can be negative, for example -3 for 1E+3.
    target.writeInt(decimal.scale());
    final byte[] unscaledValue = decimal.unscaledValue().toByteArray();
    target.writeInt(unscaledValue.length);
    target.write(unscaledValue);
  }

  /**
   * Reads a BigDecimal value.
   */
  private static BigDecimal readBigDecimal(final DataInputView source) throws IOException {
    final int scale = source.readInt();
    final int unscaledLength = source.readInt();
    final byte[] unscaledBytes = new byte[unscaledLength];
    source.readFully(unscaledBytes);
    // The stored scale is applied as is, so 12.30 and 12.3 stay distinct values after a round
    // trip.
    return new BigDecimal(new BigInteger(unscaledBytes), scale);
  }

  /**
   * Copies a BigDecimal value from source to target.
   */
  private static void copyBigDecimal(final DataInputView source, final DataOutputView target) throws IOException {
    target.writeInt(source.readInt()); // scale
    final int length = source.readInt();
    target.writeInt(length);
    final byte[] bytes = new byte[length];
    source.readFully(bytes);
    target.write(bytes);
  }

  /**
   * Writes an enum value.
   */
  private static void writeEnum(final Enum<?> e, final DataOutputView target) throws IOException {
    // getDeclaringClass is used instead of getClass so that a constant with its own body still
    // records the enum type. Its anonymous subclass would not resolve through Enum.valueOf.
    target.writeUTF(e.getDeclaringClass().getName());
    target.writeUTF(e.name());
  }

  /**
   * Reads an enum value.
   */
  @SuppressWarnings("unchecked")
  private static Enum<?> readEnum(final DataInputView source) throws IOException {
    final String className = source.readUTF();
    final String enumName = source.readUTF();

    try {
      // Class.forName with one argument uses this class's class loader, so the enum class must be
      // visible to it when reading.
      final Class<? extends Enum> enumClass = (Class<? extends Enum>) Class.forName(className);
      return Enum.valueOf(enumClass, enumName);
    } catch (final ClassNotFoundException e) {
      throw new IOException("Enum class not found: " + className, e);
    } catch (final IllegalArgumentException e) {
      throw new IOException("Enum constant not found: " + enumName + " in class " + className, e);
    }
  }

  /**
   * Copies an enum value from source to target.
   */
  private static void copyEnum(final DataInputView source, final DataOutputView target) throws IOException {
    target.writeUTF(source.readUTF());
    target.writeUTF(source.readUTF());
  }

  /**
   * Writes a Map with its contents.
   */
  private static void writeMap(final Map<String, Object> map, final DataOutputView target) throws IOException {
    // Write the class name
    target.writeUTF(map.getClass().getName());

    // Write the size
    target.writeInt(map.size());

    // Write each key-value pair
    for (final Map.Entry<String, Object> entry : map.entrySet()) {
      // Each key is written immediately before its tagged value. readMap and copyMapContents
      // depend on this order.
      target.writeUTF(entry.getKey());
      serializeObject(entry.getValue(), target);
    }
  }

  /**
   * Reads a Map with its contents.
   */
  private static Map<String, Object> readMap(final DataInputView source) throws IOException {
    // Read the class name
    final String className = source.readUTF();

    // Read the size
    final int size = source.readInt();

    // Create the map instance (try to recreate the same type)
    final Map<String, Object> map = createMap(className, size);

    // Read each key-value pair
    for (int i = 0; i < size; i++) {
      final String key = source.readUTF();
      final Object value = deserializeObject(source);
      // If the stream holds a duplicate key, the later value replaces the earlier one, and the map
      // ends up smaller than the written size.
      map.put(key, value);
    }

    return map;
  }

  /**
   * Copies Map contents from source to target.
   */
  private static void copyMapContents(final DataInputView source, final DataOutputView target) throws IOException {
    target.writeUTF(source.readUTF()); // class name
    final int size = source.readInt();
    target.writeInt(size);

    for (int i = 0; i < size; i++) {
      target.writeUTF(source.readUTF()); // key
      copyObject(source, target); // value
    }
  }

  /**
   * Deep copies a Map.
   */
  private static Map<String, Object> copyMapValue(final Map<String, Object> map) {
    // The copy goes through createMap, so it has the same class-recreation rules and fallback as
    // deserialization.
    final Map<String, Object> copy = createMap(map.getClass().getName(), map.size());

    for (final Map.Entry<String, Object> entry : map.entrySet()) {
      copy.put(entry.getKey(), copyObjectValue(entry.getValue()));
    }

    return copy;
  }

  /**
   * Creates a Map instance of the same class as the original (if possible).
   */
  private static Map<String, Object> createMap(final String className, final int initialCapacity) {
    final Map<String, Object> map;

    // Try to recreate the same map type
    map = switch (className) {
      case "java.util.HashMap" -> new HashMap<>(initialCapacity);
      case "java.util.LinkedHashMap" -> new LinkedHashMap<>(initialCapacity);
      // A new TreeMap uses natural String ordering. Any comparator of the original map is not
      // written, so it is not restored.
      case "java.util.TreeMap" -> new TreeMap<>();
      default -> {
        // For other types, try reflection or fall back to HashMap
        try {
          // Any exception falls back to HashMap: a missing class, no public no-argument
          // constructor, or a throwing constructor. The result then loses the original iteration
          // order and any immutability.
          yield createViaReflection(className);
        } catch (final Exception e) {
          // Fall back to HashMap if we can't recreate the exact type
          yield new HashMap<>();
        }
      }
    };
    return map;
  }

  /**
   * Writes a List with its contents.
   */
  private static void writeList(final List<Object> list, final DataOutputView target) throws IOException {
    // Write the class name
    target.writeUTF(list.getClass().getName());

    // Write the size
    target.writeInt(list.size());

    // Write each element
    for (final Object item : list) {
      serializeObject(item, target);
    }
  }

  /**
   * Reads a List with its contents.
   */
  private static List<Object> readList(final DataInputView source) throws IOException {
    // Read the class name
    final String className = source.readUTF();

    // Read the size
    final int listSize = source.readInt();

    // Create the list instance (try to recreate the same type)
    final List<Object> list = createList(className, listSize);

    // Read each element
    for (int i = 0; i < listSize; i++) {
      // Elements are appended in stream order, which is the source list's iteration order.
      list.add(deserializeObject(source));
    }

    return list;
  }

  /**
   * Copies List contents from source to target.
   */
  private static void copyListContents(final DataInputView source, final DataOutputView target) throws IOException {
    target.writeUTF(source.readUTF()); // class name
    final int listSize = source.readInt();
    target.writeInt(listSize);

    for (int i = 0; i < listSize; i++) {
      copyObject(source, target);
    }
  }

  /**
   * Deep copies a List.
   */
  private static List<Object> copyListValue(final List<Object> list) {
    final List<Object> copy = createList(list.getClass().getName(), list.size());

    for (final Object item : list) {
      copy.add(copyObjectValue(item));
    }

    return copy;
  }

  /**
   * Creates a List instance of the same class as the original (if possible).
   */
  private static List<Object> createList(final String className, final int initialCapacity) {
    final List<Object> list;

    // Try to recreate the same list type
    list = switch (className) {
      case "java.util.ArrayList" -> new ArrayList<>(initialCapacity);
      // LinkedList has no capacity argument, so the size is not used.
      case "java.util.LinkedList" -> new LinkedList<>();
      default -> {
        // For other types, try reflection or fall back to ArrayList
        try {
          // On any failure the result is an ArrayList, regardless of the original list class.
          yield createViaReflection(className);
        } catch (final Exception e) {
          // Fall back to ArrayList if we can't recreate the exact type
          yield new ArrayList<>();
        }
      }
    };
    return list;
  }

  /**
   * Creates an instance of a class using reflection.
   * This is used as a fallback for custom Map/List implementations.
   */
  @SuppressWarnings("unchecked")
  private static <T> T createViaReflection(final String className) throws Exception {
    final Class<?> clazz = Class.forName(className);
    // getConstructor only finds public constructors, so classes whose no-argument constructor is
    // not public take the fallback.
    final Constructor<?> constructor = clazz.getConstructor();
    return (T) constructor.newInstance();
  }
}
