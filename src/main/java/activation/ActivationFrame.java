package activation;

// Anchor for loading the program's icons; nothing activates the product.
public class ActivationFrame {
}
