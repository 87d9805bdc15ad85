package Q

object b {
    const val f = "Error showing the reminder"
}
