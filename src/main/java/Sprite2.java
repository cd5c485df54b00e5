final class Sprite2 {
}
