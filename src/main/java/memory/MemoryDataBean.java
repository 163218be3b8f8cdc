/*
 * Holds one slot of a shared-memory layout: an integer key, a name, a byte offset and length, a
 * type string, and maximum and minimum values. create fills every field and replaces a null name
 * with an empty string. The fields are package-private so MemoryDataConfigHelper can read them
 * directly.
 */
package memory;

public class MemoryDataBean {

    /**
     * No range checks are made; start, length and the bounds are stored exactly as given.
     */
    public static MemoryDataBean create(int key, String name, int start, int length,
                                        String type, int max, int min) {
        MemoryDataBean bean = new MemoryDataBean();
        bean.key = key;
        if (name == null) {
            name = "";
        }
        bean.name = name;
        bean.start = start;
        bean.length = length;
        bean.type = type;
        bean.maximum = max;
        bean.minimum = min;
        return bean;
    }

    @Override
    public String toString() {
        return "MemoryDataBean{" +
                "key=" + key +
                ", name='" + name + '\'' +
                ", start=" + start +
                ", length=" + length +
                ", type='" + type + '\'' +
                ", maximum=" + maximum +
                ", minimum=" + minimum +
                '}';
    }

    int key;
    String name;
    int start;
    int length;
    String type;
    int maximum;
    int minimum;
}
