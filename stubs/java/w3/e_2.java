// Stand-in for the map component's ready callback: told when the map can be used.
package w3;

public interface e_2 {
    void l(c_2 map);
}
