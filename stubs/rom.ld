/* Places the stand-in ROM's code at address 0 (see rom.s). */
SECTIONS
{
	.text 0 : { *(.text) }
}
