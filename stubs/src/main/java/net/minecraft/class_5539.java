/* Stand-in for Minecraft's LevelHeightAccessor (class_5539): the overworld's height, y -64 to 319, in 16-block sections. */
package net.minecraft;

public interface class_5539 {
    int MIN_Y = -64;
    int HEIGHT = 384;

    /** Max build height (exclusive). */
    default int method_31600() {
        return MIN_Y + HEIGHT;
    }

    /** Section index of a block y. */
    default int method_31602(int blockY) {
        return (blockY >> 4) - (MIN_Y >> 4);
    }

    /** Sections count. */
    default int method_32890() {
        return HEIGHT >> 4;
    }

    /** Section y of a section index. */
    default int method_31604(int index) {
        return index + (MIN_Y >> 4);
    }
}
