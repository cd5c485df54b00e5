final class Camera {
}
