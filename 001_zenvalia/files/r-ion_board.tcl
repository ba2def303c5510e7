# ONTROL R-ION board for SAM-BA 2.12: flash of the board's processor, programmed at 0x400000
set target(board) "r-ion_board"
array set memoryAlgo {
    "Flash" "::FLASH"
}
set FLASH::baseAddress 0x400000
