/*
 * Holds only an empty entry point; running it does nothing.
 */
package dorreza.main;

public class ClearRightHemisPhere {

    public static void main(String args[]){
    }
}
