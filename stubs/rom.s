; Stand-in for the RCX ROM, written for this project; it is not Lego's code.
; A plain program that lets the simulator's parts run: IR echo, motors from
; the buttons, sensor 1 on the LCD, On-Off into software standby and back.
;
; Rebuild rom.bin (Debian package binutils-h8300-hms), in this folder:
;   h8300-hms-as -o rom.o rom.s
;   h8300-hms-ld -T rom.ld -o rom.coff rom.o
;   h8300-hms-objcopy -O binary rom.coff rom.bin

	.equ	P6DDR,  0xffb9		; Port 6 direction: SCL bit 5, SDA bit 6
	.equ	P6DR,   0xffbb		; Port 6 data
	.equ	P7PIN,  0xffbe		; Port 7 pins: View bit 6, Prgm bit 7 (0 = held)
	.equ	SYSCR,  0xffc4		; bit 7: SSBY
	.equ	IER,    0xffc7		; IRQ enable
	.equ	SCR,    0xffda		; serial control
	.equ	TDR,    0xffdb		; transmit data
	.equ	SSR,    0xffdc		; serial status: TDRE bit 7, RDRF bit 6
	.equ	RDR,    0xffdd		; receive data
	.equ	ADDRCH, 0xffe4		; A/D channel C high byte: sensor 1
	.equ	ADCSR,  0xffe8		; A/D control/status
	.equ	MOTORS, 0xf000		; motor control: A bits 7-6, B 3-2, C 1-0

	.equ	motorA, 0xef00		; motor A command, in bits 7-6
	.equ	off,    0xef01		; set by On-Off
	.equ	lastlcd,0xef02		; last byte sent to the LCD

	.equ	SCL, 5
	.equ	SDA, 6

	.text
;----------------------------------------------------------------------
; vector table
;
	.word	start			; 0 reset
	.word	start, start, start	; 1, 2 reserved, 3 NMI
	.word	irq0			; 4 IRQ0: Run
	.word	irq1			; 5 IRQ1: On-Off

;----------------------------------------------------------------------
; set-up, at reset and after software standby
;
start:
	mov.w	#0xff80,r7
	mov.b	#0x03,r0l
	mov.b	r0l,@IER:8		; IRQ0, IRQ1
	mov.b	#0x30,r0l
	mov.b	r0l,@SCR:8		; TE | RE
	mov.b	#0x33,r0l
	mov.b	r0l,@ADCSR:8		; scan channels 0-3, started
	bset	#SCL,@P6DDR:8
	bset	#SDA,@P6DDR:8
	andc	#0x7f,ccr		; interrupts on

;----------------------------------------------------------------------
; main loop
;
loop:
	; IR echo: every byte received is sent back
	btst	#6,@SSR:8
	beq	1f
	mov.b	@RDR:8,r0l
	bclr	#6,@SSR:8		; RDRF
	mov.b	r0l,@TDR:8
	bclr	#7,@SSR:8		; TDRE: send
1:
	; motors: A from the Run button, B FWD while View, C FWD while Prgm is held
	mov.b	@motorA:16,r0l
	btst	#6,@P7PIN:8
	bne	2f
	bset	#3,r0l
2:	btst	#7,@P7PIN:8
	bne	3f
	bset	#1,r0l
3:	mov.b	r0l,@MOTORS:16

	; LCD: sensor 1's high byte, when it changed
	mov.b	@ADDRCH:8,r0l
	mov.b	@lastlcd:16,r0h
	cmp.b	r0l,r0h
	beq	4f
	mov.b	r0l,@lastlcd:16
	bsr	lcd_send
4:
	; On-Off: motors off, software standby until the next press
	mov.b	@off:16,r0l
	beq	loop
	mov.b	#0,r0l
	mov.b	r0l,@MOTORS:16
	bset	#7,@SYSCR:8
	sleep
	bclr	#7,@SYSCR:8
	bra	start

;----------------------------------------------------------------------
; lcd_send: r0l as data byte 0 to the LCD driver (I2C address 0x7c, command 0)
;
lcd_send:
	mov.b	r0l,r2l
	bset	#SDA,@P6DR:8		; start: SDA falls while SCL is high
	bset	#SCL,@P6DR:8
	bclr	#SDA,@P6DR:8
	bclr	#SCL,@P6DR:8
	mov.b	#0x7c,r0l
	bsr	i2c_byte
	mov.b	#0x00,r0l
	bsr	i2c_byte
	mov.b	r2l,r0l
	bsr	i2c_byte
	bclr	#SDA,@P6DR:8		; stop: SDA rises while SCL is high
	bset	#SCL,@P6DR:8
	bset	#SDA,@P6DR:8
	rts

; i2c_byte: r0l, bit 7 first, then a ninth clock for the acknowledge
i2c_byte:
	mov.b	#8,r1l
5:	shll	r0l
	bcc	6f
	bset	#SDA,@P6DR:8
	bra	7f
6:	bclr	#SDA,@P6DR:8
7:	bset	#SCL,@P6DR:8
	bclr	#SCL,@P6DR:8
	dec	r1l
	bne	5b
	bclr	#SDA,@P6DDR:8		; release SDA for the acknowledge
	bset	#SCL,@P6DR:8
	bclr	#SCL,@P6DR:8
	bset	#SDA,@P6DDR:8
	rts

;----------------------------------------------------------------------
; IRQ0 (Run): motor A steps FREE -> FWD -> REV -> BREAK -> FREE
;
irq0:
	mov.w	r0,@-r7
	mov.b	@motorA:16,r0l
	mov.b	#0x80,r0h		; FREE -> FWD
	cmp.b	#0x00,r0l
	beq	8f
	mov.b	#0x40,r0h		; FWD -> REV
	cmp.b	#0x80,r0l
	beq	8f
	mov.b	#0xc0,r0h		; REV -> BREAK
	cmp.b	#0x40,r0l
	beq	8f
	mov.b	#0x00,r0h		; BREAK -> FREE
8:	mov.b	r0h,@motorA:16
	mov.w	@r7+,r0
	rte

;----------------------------------------------------------------------
; IRQ1 (On-Off): toggles "off"
;
irq1:
	mov.w	r0,@-r7
	mov.b	@off:16,r0l
	xor.b	#1,r0l
	mov.b	r0l,@off:16
	mov.w	@r7+,r0
	rte
