class Card {

	private int value;
	private int suit;
	private int rank;
	
	Card (int cardId) {
		// Rank is 1 + id mod 13 and suit is (id / 13) mod 4. Id 27 gives rank 2, suit 2. Ranks
		// 10-13 are worth 10.
		int card = Math.abs(cardId);
		rank = 1 + (card%13);
		suit = (card/13)%4;
		if (rank < 10) value = rank;
		else value = 10;
	}
	
	//Return color of card, 0 = red, 1 = black
	public int getColor() {
		return (suit < 2) ? 0 : 1;
	}

	//Return suit as number, 0-3
	public int getSuit() {
		return suit;
	}

	//Return rank as number, 1-13
	public int getRank() {
		return rank;
	}

	//Return value as number, 1-10 with 10 for any valued card
	//NOTE: Ace value is 1, need to check rank for value of 1
	public int getValue() {
		return value;
	}
}
