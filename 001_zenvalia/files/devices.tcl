# ONTROL devices for SAM-BA 2.12: the processors that R-ION boards carry
array set devices {
    "at91sam3s4" "at91sam3s4"
    "at91sam3s8" "at91sam3s8"
    "at91sam4s8" "at91sam4s8"
}
