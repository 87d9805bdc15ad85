package Q

object c_2 {
    const val f = "Error posting the reminder notification"
}
