final class Sprite3 {
}
