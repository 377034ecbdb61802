package com.brarefen.im.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrayUtils {
    
    private static final String TAG = "ArrayUtils";
    
    /**
     * Hex rendering, e.g. {10, 255} gives "[0xa,0xff]" and -1 gives "0xffffffff". An empty array
     * gives "[]".
     */
    public static String arrayToString(int[] values) {
        StringBuilder buf = new StringBuilder("[");
        for (int val : values) {
            buf.append("0x").append(Integer.toHexString(val)).append(',');
        }
        // Drops the trailing comma. A length of 1 means only "[" was written, which happens for
        // empty input.
        if (buf.length() > 1) {
            buf.delete(buf.length()-1, buf.length());
        }
        buf.append(']');
        return buf.toString();        
    }

    public static String arrayToString(String[] values) {
        StringBuilder buf = new StringBuilder("[");
        // Null elements are written as the text null.
        for (String val : values) {
            buf.append(val).append(',');
        }
        if (buf.length() > 1) {
            buf.delete(buf.length()-1, buf.length());
        }
        buf.append(']');
        return buf.toString();        
    }
    
    public static String arrayToString(ArrayList<String> values) {
        StringBuilder buf = new StringBuilder("[");
        for (String val : values) {
            buf.append(val).append(',');
        }
        if (buf.length() > 1) {
            buf.delete(buf.length()-1, buf.length());
        }
        buf.append(']');
        return buf.toString();        
    }
    
    /**
     * 
     * @param arr1
     * @param arr2
     * @return true in case if any object in 'arr1' is equal (equals()==true) to any object in 'arr2'
     */
    public static boolean isArraysEqualInSomePlace(ArrayList<? extends Object> arr1, ArrayList<? extends Object> arr2) {
        // Either list empty gives false. arr1 elements must be non-null because equals is called
        // on them; null elements of arr2 simply never match. Costs up to size(arr1) * size(arr2)
        // equals calls.
        boolean res = false;
        if((arr1.size() == 0)||(arr2.size() == 0)) return res;
        int c_a = arr1.size();
        int c_b = arr2.size();
        outerloop: for (int i = 0; i < c_a; ++i) {
            Object item_a = arr1.get(i);
            for (int j = 0; j < c_b; ++j) {
                if(item_a.equals(arr2.get(j))) {
                    res = true;
                    break outerloop;
                }
            }
        }
        return res;
    }

    /**
     * 
     * @param arr1
     * @param arr2
     * @return true in case if all objects in 'arr1' at the same positions are equals (equals() == true) to 
     *              objects in 'arr2' (arrays must be the same size)
     */
    public static boolean isArraysEqual(ArrayList<? extends Object> arr1, ArrayList<? extends Object> arr2) {
        // Order-sensitive. Two empty lists are equal. arr1 elements must be non-null.
        boolean res = false;
        if(arr1.size() != arr2.size()) return res;
        res = true;
        int length = arr1.size();
        for (int i = 0; i < length; ++i) {
            if(!arr1.get(i).equals(arr2.get(i))) {
                res = false;
                break;
            }
        }
        return res;
    }
    
    /**
     * 
     * @param arr1
     * @param arr2
     * @return true in case if every object of 'arr2' is equal (equals() == true) to 
     *              some object in 'arr1' (also true if 'arr2' is empty)
     */
    public static boolean isArrayContainsOtherArray(ArrayList<? extends Object> arr1, ArrayList<? extends Object> arr2) {
        // res starts true, so an empty arr2 gives true. Each arr2 item resets it until a match is
        // found. Duplicates in arr2 can match the same arr1 element, so counts are not compared.
        // arr1 elements must be non-null.
        boolean res = true;
        int c_b = arr2.size();
        outerloop: for (int i = 0; i < c_b; ++i) {
            Object item_b = arr2.get(i);
            res = false;
            for (int j = 0; j < arr1.size(); ++j) {
                if(arr1.get(j).equals(item_b)) {
                    res = true;
                    break;
                }
            }
            if(res == false) break outerloop;
        }
        return res;
    }
    
    /**
     * Null-aware linear search: a null 'what' matches a null element.
     */
    public static boolean contains(java.util.List<? extends Object> list, Object what) {
        boolean res = false;
        for (Object object : list) {
            if((object == null && what == null) ||
                    (object != null && object.equals(what))) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Iterates instead of calling Set.contains, so matching relies on equals alone, not hashCode,
     * and always costs O(n).
     */
    public static boolean contains(java.util.Set<? extends Object> list, Object what) {
        boolean res = false;
        for (Object object : list) {
            if((object == null && what == null) ||
                    (object != null && object.equals(what))) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Clones an array returning a typecast result and handling
     * <code>null</code>.
     *
     * This method returns <code>null</code> for a <code>null</code> input array.
     *
     * @param <T> the component type of the array
     * @param array the array to clone, may be <code>null</code>
     * @return the cloned array, <code>null</code> if <code>null</code> input
     */
    public static <T> T[] clone(final T[] array) {
        if (array == null) {
            return null;
        }
        // Shallow copy: the elements are shared with the input.
        return array.clone();
    }
    
    /**
     * <p>Adds all the elements of the given arrays into a new array.</p>
     * <p>The new array contains all of the element of {@code array1} followed
     * by all of the elements {@code array2}. When an array is returned, it is always
     * a new array.</p>
     * 
     * <pre>
     * ArrayUtils.addAll(null, null)     = null
     * ArrayUtils.addAll(null, [])       = []
     * ArrayUtils.addAll([null], [null]) = [null, null]
     * ArrayUtils.addAll(["a", "b", "c"], ["1", "2", "3"]) = ["a", "b", "c", "1", "2", "3"]
     * </pre>
     * 
     * @param <T> the component type of the array
     * @param array1  the first array whose elements are added to the new array, may be {@code null}
     * @param array2  the second array whose elements are added to the new array, may be {@code null}
     * @return The new array, {@code null} if both arrays are {@code null}.
     *      The type of the new array is the type of the first array.
     */
    public static <T> T[] addAll(final T[] array1, final T... array2) {
        // When one side is null, a shallow copy of the other is returned, so the result never
        // aliases an input.
        if (array1 == null) {
            return clone(array2);
        } else if (array2 == null) {
            return clone(array1);
        }
        // The result takes array1's runtime component type, not T. For example, Number[] a = new
        // Integer[]{1}; addAll(a, 2.0) cannot store the Double.
        final Class<?> type1 = array1.getClass().getComponentType();
        @SuppressWarnings("unchecked") // OK, because array is of type T
        final
        T[] joinedArray = (T[]) Array.newInstance(type1, array1.length + array2.length);
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        try {
            System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        } catch (final ArrayStoreException ase) {
            // Check if problem was due to incompatible types
            /*
             * We do this here, rather than before the copy because:
             * - it would be a wasted check most of the time
             * - safer, in case check turns out to be too strict
             */
            final Class<?> type2 = array2.getClass().getComponentType();
            // The copy failed. If array2's declared component type could never fit type1, report
            // that clearly; otherwise one element was the problem and the original exception is
            // rethrown.
            if (!type1.isAssignableFrom(type2)){
                throw new IllegalArgumentException("Cannot store "+type2.getName()+" in an array of "+type1.getName(), ase);
            }
            throw ase; // No, so rethrow original
        }
        return joinedArray;
    }
    
    // ---------- Serialize methods ------------------------------------------------------------------------------------
    
    public interface JSONSerializable {
        /**
         * Implementations fill item_container with their state and return false to be left out of
         * the output. For deserialize, the same class must also declare a static
         * serialize_restore(JSONObject).
         */
        public boolean serialize_save(JSONObject item_container);
    }
    
    /**
     * Serializes array of objects which implements JSONSerializable interface and saves it to desired file.
     * @param array - array of objects implements JSONSerializable interface
     * @param path - path to desired file
     */
    public static void serializeToFile(List<?> array, String path) {
        FileOutputStream fileOut = null;
        try {
            // Serialized before the file is opened, so a null list or a failed serialize leaves
            // any existing file untouched.
            byte[] result = serialize(array);
            if (result.length == 0) {
                throw new IOException("Serialize error: nothing to write");
            }
            fileOut = new FileOutputStream(path);
            fileOut.write(result);
        } catch (Throwable th) {
            LOG.DO(TAG, "Serialize error", th);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Throwable th) {
                    
                }
            }
        }
    }
    
    /**
     * Serializes strings collection and saves it to desired file.
     * @param array - collection of strings
     * @param path - path to desired file
     */
    public static void serializeStringsToFile(Collection<String> array, String path) {
        FileOutputStream fileOut = null;
        try {
            byte[] result = serializeStrings(array);
            if (result.length == 0) {
                throw new IOException("Serialize error: nothing to write");
            }
            fileOut = new FileOutputStream(path);
            fileOut.write(result);
        } catch (Throwable th) {
            LOG.DO(TAG, "Serialize error", th);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Throwable th) {
                    
                }
            }
        }
    }
    
    /**
     * Serializes array of objects which implements JSONSerializable interface.
     * @param array - array of objects implements JSONSerializable interface
     * @return - serialized representation of array
     */
    public static byte[] serialize(List<?> array) {
        if (array == null) {
            throw new RuntimeException("Serialize error: array is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            JSONArray root = new JSONArray();
            int i = 0;
            for (Object item : array) {
                // Every element must implement JSONSerializable. A null element or a
                // ClassCastException aborts the whole list: the outer catch below handles it and
                // the method returns an empty byte array rather than a partial one.
                JSONSerializable _item = (JSONSerializable)item;
                if (item == null) {
                    throw new RuntimeException("Serialize error at index "+i+": object is null");
                }
                JSONObject container = new JSONObject();
                // A failure in one item's serialize_save drops only that item. The index i still
                // advances, so messages refer to positions in the input list.
                try {
                    boolean save = _item.serialize_save(container);
                    if (save) {
                        // Written after serialize_save, so it overwrites any key of the same name
                        // the item set. The name must be loadable by deserialize, so only
                        // top-level classes round-trip: a nested class's canonical name uses '.'
                        // where loadClass expects '$'.
                        container.put("item_class_path", item.getClass().getCanonicalName());
                        root.put(container);
                    }
                } catch (Throwable th) {
                    LOG.DO(TAG, "Serialize error at index "+i+" of array with length "+array.size(), th);
                }
                ++i;
            }
            // Encoded with the platform default charset. deserialize decodes with the same
            // default, so files move safely only between identical defaults.
            out.write(root.toString().getBytes());
        } catch (Throwable th) {
            LOG.DO(TAG, "Serialize error", th);
        }
        // Holds nothing if the list-level step failed.
        return out.toByteArray();
    }
    
    /**
     * Collection of strings serializator (strings are saved as is, no serialize_save()/serialize_restore() methods are needed).
     * @param array - collection of strings
     * @return - serialized representation of array
     */
    public static byte[] serializeStrings(Collection<String> array) {
        if (array == null) {
            throw new RuntimeException("Serialize error: array is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            JSONArray root = new JSONArray();
            int i = 0;
            for (String item : array) {
                try {
                    root.put(item);
                } catch (Throwable th) {
                    LOG.DO(TAG, "Serialize error at index "+i+" of array with length "+array.size(), th);
                }
                ++i;
            }
            out.write(root.toString().getBytes());
        } catch (Throwable th) {
            LOG.DO(TAG, "Serialize error", th);
        }
        return out.toByteArray();
    }
    
    /**
     * 
     * @param path path to file with serialized mass of elements
     * @return array of deserialized elements from file (elements must be implemented JSONSerializable and have static method serialize_restore())
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deserializeFromFile(String path) {
        // Returns null if the file cannot be opened. An IOException during reading is swallowed
        // and the bytes read so far are parsed; a truncated JSON array then yields an empty list.
        List<T> result = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                int length;
                // read returns -1 only at end of file.
                while ((length = fileIn.read(buffer)) >= 0) {
                    output.write(buffer, 0, length);
                }
            } catch (IOException e) {
            }
            result = (List<T>) deserialize(output.toByteArray());
        } catch (Throwable th) {
            LOG.DO(TAG, "Deserialize error", th);
            result = null;
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Throwable th) {
                    
                }
            }
        }
        return result;
    }
    
    /**
     * 
     * @param path path to file with serialized collection of strings
     * @return list of deserialized strings
     */
    public static List<String> deserializeStringsFromFile(String path) {
        List<String> result = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                int length;
                while ((length = fileIn.read(buffer)) >= 0) {
                    output.write(buffer, 0, length);
                }
            } catch (IOException e) {
            }
            result = deserializeStrings(output.toByteArray());
        } catch (Throwable th) {
            LOG.DO(TAG, "Deserialize error", th);
            result = null;
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Throwable th) {
                    
                }
            }
        }
        return result;
    }
    
    /**
     * 
     * @param chunk serialized mass of elements
     * @return array of deserialized elements (elements must be implemented JSONSerializable and have static method serialize_restore())
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deserialize(byte[] chunk) {
        // Each entry is a JSON object that carries "item_class_path". The key is removed before
        // the object is passed to serialize_restore, so the item sees only what it saved. A bad
        // entry is skipped alone. A chunk that is not a JSON array yields an empty list, never
        // null.
        if (chunk == null) {
            throw new RuntimeException("Deserialize error: chunk is null");
        }
        ArrayList<T> result = new ArrayList<T>();
        try {
            String json = new String(chunk);
            JSONArray root = new JSONArray(json);
            int length = root.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject container = root.getJSONObject(i);
                    String class_path = container.getString("item_class_path");
                    container.remove("item_class_path");
                    // The class is resolved with this class's loader. serialize_restore must be
                    // static, because it is invoked with a null receiver, and declared on that
                    // exact class, because getDeclaredMethod ignores inherited methods. The cast
                    // to T is unchecked, so a wrong type only surfaces in the caller.
                    Class<?> item_class = ArrayUtils.class.getClassLoader().loadClass(class_path);
                    Method restoreMethod = item_class.getDeclaredMethod("serialize_restore", JSONObject.class);
                    T item = (T) restoreMethod.invoke(null, container);
                    result.add(item);
                } catch (Throwable th) {
                    LOG.DO(TAG, "Deserialize error at index "+i+" of array with length "+length, th);
                }
            }
        } catch (Throwable th) {
            LOG.DO(TAG, "Deserialize error", th);
        }
        return result;
    }
    
    /**
     * 
     * @param chunk serialized mass of strings
     * @return array of deserialized strings
     */
    public static List<String> deserializeStrings(byte[] chunk) {
        if (chunk == null) {
            throw new RuntimeException("Deserialize error: chunk is null");
        }
        ArrayList<String> result = new ArrayList<String>();
        try {
            String json = new String(chunk);
            JSONArray root = new JSONArray(json);
            int length = root.length();
            for (int i = 0; i < length; i++) {
                try {
                    String item = root.getString(i);
                    result.add(item);
                } catch (Throwable th) {
                    LOG.DO(TAG, "Deserialize error at index "+i+" of array with length "+length, th);
                }
            }
        } catch (Throwable th) {
            LOG.DO(TAG, "Deserialize error", th);
        }
        return result;
    }
    
}
