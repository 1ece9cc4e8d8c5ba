/*
 * Plain mutable holder pairing an id and a name with a count, filled through setters after default
 * construction.
 */
package ir.weldetor.objects;

public class NamedCount {
    private int id;

    private String name;
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
