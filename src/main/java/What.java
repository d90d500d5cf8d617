/**
 * Prints a fixed identification text to standard output when run.
 */
public class What {
    public static void main(String[] args) {
        // Each line starts with the @(#) marker that the Unix what command searches for.
        System.out.println("@(#)/repo/jenkins1/workspace/Client_Delivery/repo/crbs/build/lm/emas/emLauncherLmU launcher jvm \n@(#)CXC1737124/3 R523A01 2020-04-01 05:16:09 93d6b02c-c7931284-0779\n");
    }
}
