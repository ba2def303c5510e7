# ONTROL boards for SAM-BA 2.12: the board name given on SAM-BA's command line and its script
array set boards {
    "r-ion_board" "r-ion_board/r-ion_board.tcl"
    "AT91SAM3S4-EK" "r-ion_board/r-ion_board.tcl"
    "AT91SAM3S8-EK" "r-ion_board/r-ion_board.tcl"
    "AT91SAM4S8-EK" "r-ion_board/r-ion_board.tcl"
}
