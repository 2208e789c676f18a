public class Menu {}
