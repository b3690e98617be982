package sim.toolkit;

/**
 * Constants of the toolkit API of GSM 03.19. The tree names none of them, so none is declared.
 */
public interface ToolkitConstants {
}
