/**
 * Groups four constant integer tables in an interface so implementing classes can use them
 * unqualified.
 */
interface LayoutConstants
{
    public static final int[] offsets = {-20, 20, -18, 10};
    public static final int[] thresholds = {50, 82, 115};
    public static final int[] heights = {50, 80, 60};
    public static final int[] sizes = {12, 27};
}
